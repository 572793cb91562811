/*
 * Builds a Compose screen where the user enters an old password, a new one and a repeat of the new
 * one, and submits them through a view model. It checks the input on every recomposition with
 * RegisterValidators and shows errors only after a submit attempt or after a field has gained and
 * then lost focus. The view model's UI state sets the button label, the loading overlay and a
 * timed return on success, and its event stream shows toasts. A private helper runs each log line
 * through the AppLog gates before it is emitted.
 */
package com.dormerex.NewTuner.ui.settings

import android.widget.Toast
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.common.BottomInsetsSpacer
import com.dormerex.NewTuner.ui.common.consumeVerticalSystemInsets
import com.dormerex.NewTuner.ui.components.TightUnderlineTextField
import com.dormerex.NewTuner.ui.theme.LocalAccentColor
import com.dormerex.NewTuner.ui.theme.PageBg
import com.dormerex.NewTuner.ui.theme.TextPrimary
import com.dormerex.NewTuner.ui.utils.noRippleClick

import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.delay

/**
 * Tag for every line from this page; it also forms the default per-key state key, such as
 * "FlowC3:INFO".
 */
private const val LOG_TAG_CHANGE_PWD = "FlowC3"

/**
 * Writes a log line under the change-password tag, honouring the AppLog config:
 * level/toggle gating, once-keys, every-nth, sampling, burst limiting, min interval and dedup.
 */
private inline fun logChangePwd(level: AppLog.Level, message: () -> String) {
    val log = AppLog
    // Opts is built with its defaults, so key, onceKey, everyNth, sample and minIntervalMs all
    // come from the Opts defaults.
    val opts = AppLog.Opts()
    val cfg = log.cfg
    // The cheap global gates run first, before the clock is read or state is touched, and the
    // message lambda is not evaluated for filtered lines.
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(LOG_TAG_CHANGE_PWD, level)) return
    val now = System.currentTimeMillis()
    // Without an explicit key, all lines of one level from this page share one rate-limit state.
    val key = opts.key ?: "$LOG_TAG_CHANGE_PWD:${level.name}"
    // A new key starts with a full burst bucket and a window that opens now.
    val st = log.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    val onceKey = opts.onceKey
    // add returns false when the key is already present, so a once-key lets through only its first
    // line.
    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
    val everyNth = opts.everyNth
    // The counter counts calls that reach this point, and maxOf keeps the modulus at least 1; with
    // everyNth = 3 the 3rd, 6th and 9th calls pass, and with 0 or a negative value every call
    // passes.
    if (everyNth != null && st.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return
    val sample = opts.sample ?: cfg.sampling[level]
    // A sample outside 0..1 is ignored; with 0.25 a line passes only when the random draw is at
    // most 0.25.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        // Once the window has elapsed, the window restarts at now and the bucket refills.
        if (now - st.windowStart.get() >= cfg.burstWindowMs) {
            st.windowStart.set(now)
            st.tokens.set(cfg.burstAllow)
        }
        // getAndDecrement returns the count before the decrement; with burstAllow = 3 the first
        // three calls see 3, 2 and 1 and pass, and the fourth sees 0.
        if (st.tokens.getAndDecrement() <= 0) {
            // Undoes the decrement so an exhausted bucket stays at 0 and does not go further
            // negative.
            st.tokens.incrementAndGet()
            st.suppressed.incrementAndGet()
            return
        }
    }
    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    // A line closer than the minimum interval to the key's lastTs is counted as suppressed, and
    // its message is never built.
    if (minIntervalMs > 0L && now - st.lastTs.get() < minIntervalMs) {
        st.suppressed.incrementAndGet()
    } else if (cfg.dedupWindowMs > 0L && now - st.lastMsgTs.get() <= cfg.dedupWindowMs) {
        val msg = message()
        // Identical text to the key's last message is dropped as a duplicate.
        if (msg == log.lastMsgMap[key]) {
            st.suppressed.incrementAndGet()
        } else {
            log.emitWithState(level, LOG_TAG_CHANGE_PWD, opts, now, st, key, msg)
        }
    } else {
        log.emitWithState(level, LOG_TAG_CHANGE_PWD, opts, now, st, key, message())
    }
}

/**
 * A null model falls back to viewModel() from the current owner, and a null onSuccessBack falls
 * back to the system back dispatcher after success.
 */
@Composable
fun ChangePasswordPage(
    extraBottom: Dp = 0.dp,
    model: ChangePasswordViewModel? = null,
    onSuccessBack: (() -> Unit)? = null,
) {
    val accent = LocalAccentColor.current
    val vm = model ?: viewModel()
    // The UI state is read once per composition; its loading, success and error fields drive the
    // button, the overlay, navigation and error clearing.
    val ui = vm.ui.value

    // rememberSaveable keeps typed text and visibility toggles across recreation, while the focus
    // and touched flags below use plain remember and start over.
    var oldPwd by rememberSaveable { mutableStateOf("") }
    var newPwd by rememberSaveable { mutableStateOf("") }
    var pwd2   by rememberSaveable { mutableStateOf("") }

    var showOld       by rememberSaveable { mutableStateOf(false) }
    var showNew       by rememberSaveable { mutableStateOf(false) }
    var showPwd2      by rememberSaveable { mutableStateOf(false) }
    var submitTryed   by remember { mutableStateOf(false) }
    // A field is marked touched only after it was focused and then lost focus, so the first
    // unfocused callback does not mark it.
    var newFocused    by remember { mutableStateOf(false) }
    var newTouched    by remember { mutableStateOf(false) }
    var pwd2Focused   by remember { mutableStateOf(false) }
    var pwd2Touched   by remember { mutableStateOf(false) }

    val maskVt = remember { PasswordVisualTransformation() }

    // Validation is recomputed on every recomposition from the current text, with no caching.
    val passIssues  = RegisterValidators.passwordIssues(newPwd)
    val p2Issues    = RegisterValidators.confirmPasswordIssues(newPwd, pwd2)
    val showPassErr = (submitTryed || newTouched) && passIssues.isNotEmpty()
    val showP2Err   = (submitTryed || pwd2Touched) && p2Issues.isNotEmpty()
    val passOk      = passIssues.isEmpty()
    val p2Ok        = p2Issues.isEmpty()
    // Requires the new password to differ from the old one, e.g. old "abcd1234" and new "abcd1234"
    // gives false.
    val changeOk    = oldPwd.isNotBlank() && newPwd.isNotBlank() && newPwd != oldPwd
    // Shown only when both fields are filled, so an empty field yields the blank or rule errors
    // instead of this one.
    val showSameErr = (submitTryed || newTouched) && oldPwd.isNotBlank() && newPwd.isNotBlank() && !changeOk
    // Also false while a request is loading, so a tap during loading is blocked even if the button
    // is drawn enabled.
    val canSubmit   = oldPwd.isNotBlank() && passOk && p2Ok && changeOk && !ui.loading

    val errorTextStyle = MaterialTheme.typography.bodySmall.copy(
        color = TextPrimary, fontSize = 14.sp, lineHeight = 18.sp
    )

    val ctx = LocalContext.current
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // rememberUpdatedState lets the success effect, keyed only on success, call the newest
    // callback instead of the one from its first run.
    val onSuccessBackState = rememberUpdatedState(onSuccessBack)

    // Runs each time success changes; the delay lets the toast show first, and if the page leaves
    // composition during the delay the coroutine is cancelled and no navigation happens.
    LaunchedEffect(ui.success) {
        if (!ui.success) return@LaunchedEffect
        logChangePwd(AppLog.Level.INFO) { "cpw_ui_success" }
        Toast.makeText(ctx, "密码已修改", Toast.LENGTH_SHORT).show()
        delay(800)
        // invoke returns Unit, so the dispatcher is used only when no callback was given.
        onSuccessBackState.value?.invoke() ?: backDispatcher?.onBackPressed()
    }

    // Collects events for as long as this view model instance is in composition and restarts only
    // if the instance changes.
    LaunchedEffect(vm) {
        vm.events.collect { e ->
            when (e) {
                is ChangePwdUiEvent.Toast -> Toast.makeText(ctx, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    Box(
        modifier = Modifier

            .fillMaxSize()
            .background(PageBg)
            .consumeVerticalSystemInsets()
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .padding(top = 10.dp)
                .verticalScroll(rememberScrollState())
        ) {
            TightUnderlineTextField(
                value = oldPwd,
                onValueChange = { oldPwd = it; if (ui.error != null) vm.clearError() },
                color = accent,
                placeholder = "旧密码",
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                },
                trailingIcon = {
                    Icon(
                        imageVector = if (showOld) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = null,
                        modifier = Modifier
                            .size(20.dp)
                            .noRippleClick { showOld = !showOld }
                    )
                },
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Next
                ),
                visualTransformation = if (showOld) VisualTransformation.None else maskVt
            )

            // The old-password field has no focus tracking, so its blank error appears only after
            // a submit attempt.
            if (submitTryed && oldPwd.isBlank()) {
                Spacer(Modifier.height(4.dp))
                Text("请输入旧密码", color = Color(0xFFD32F2F), style = errorTextStyle)
            }

            Spacer(Modifier.height(8.dp))

            TightUnderlineTextField(
                value = newPwd,
                onValueChange = { newPwd = it; if (ui.error != null) vm.clearError() },
                color = accent,
                modifier = Modifier.onFocusChanged { s ->
                    if (s.isFocused) newFocused = true else if (newFocused) newTouched = true
                },
                placeholder = "新密码（8~32 位）",
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                },
                trailingIcon = {
                    Icon(
                        imageVector = if (showNew) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = null,
                        modifier = Modifier
                            .size(20.dp)
                            .noRippleClick { showNew = !showNew }
                    )
                },
                isError = showPassErr,
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Next
                ),
                visualTransformation = if (showNew) VisualTransformation.None else maskVt
            )

            if (showPassErr) {
                Spacer(Modifier.height(4.dp))
                // Each validator issue is rendered as its own line.
                passIssues.forEach { Text(it, color = Color(0xFFD32F2F), style = errorTextStyle) }
            }

            if (showSameErr) {
                Spacer(Modifier.height(4.dp))
                Text("新密码不能与旧密码相同", color = Color(0xFFD32F2F), style = errorTextStyle)
            }

            Spacer(Modifier.height(8.dp))

            TightUnderlineTextField(
                value = pwd2,
                onValueChange = {
                    pwd2 = it
                    if (ui.error != null) vm.clearError()
                },
                color = accent,
                modifier = Modifier.onFocusChanged { s ->
                    if (s.isFocused) pwd2Focused = true else if (pwd2Focused) pwd2Touched = true
                },
                placeholder = "重复新密码（必填）",
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                },
                trailingIcon = {
                    Icon(
                        imageVector = if (showPwd2) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = null,
                        modifier = Modifier
                            .size(20.dp)
                            .noRippleClick { showPwd2 = !showPwd2 }
                    )
                },
                isError = showP2Err,
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                ),
                visualTransformation = if (showPwd2) VisualTransformation.None else maskVt
            )

            // Confirmation issues come from comparing pwd2 against the current new password, so
            // changing the new password can show or clear them.
            if (showP2Err) {
                Spacer(Modifier.height(4.dp))
                p2Issues.forEach { Text(it, color = Color(0xFFD32F2F), style = errorTextStyle) }
            }

            Spacer(Modifier.height(14.dp))

            // The flags are set before the check, so a blocked tap still reveals every pending
            // error; canSubmit is the value from the composition that built this lambda.
            Button(
                onClick = {
                    submitTryed = true
                    newTouched = true
                    pwd2Touched = true

                    if (!canSubmit) {
                        // A blocked submit only logs; the user sees the inline errors enabled
                        // above.
                        logChangePwd(AppLog.Level.DEBUG) { "cpw_click_block" }
                        return@Button
                    }
                    logChangePwd(AppLog.Level.INFO) { "cpw_click_confirm lenN=${newPwd.length}" }
                    vm.submitChange(oldPwd, newPwd)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.loading,
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = accent,
                    contentColor = Color.Black
                )
            ) {
                // The label follows loading, so it changes back when the view model clears
                // loading.
                Text(if (ui.loading) "请稍候…" else "确认修改")
            }

            Spacer(Modifier.weight(1f))

            // Adds bottom space from the system insets plus extraBottom, with a 12dp minimum.
            BottomInsetsSpacer(
                false,
                minHeight = 12.dp,
                extraHeight = 12.dp + extraBottom
            )
        }

        // The overlay is drawn after the Column inside the same Box, so it sits on top of the form
        // while loading.
        if (ui.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
}
