/*
 * Renders a password-reset form for an email or mainland China phone number. Fields, focus flags
 * and the picture captcha live in local Compose state, while a ForgotPasswordViewModel's ui
 * snapshot drives the checking spinner, the account hint, the countdown, loading and success. A
 * recognized contact records its id and asks the view model to check whether it exists. The send
 * link calls sendCodeUnified only after that check succeeds and the typed captcha matches the
 * image's code. Submitting passes the trimmed identifier, code and new password to
 * submitResetUnified. A true success flag shows a toast and leaves the page after 800 ms.
 */
package com.dormerex.NewTuner.ui.settings

import android.widget.Toast
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dormerex.NewTuner.ui.common.BottomInsetsSpacer
import com.dormerex.NewTuner.ui.common.consumeVerticalSystemInsets
import com.dormerex.NewTuner.ui.components.CaptchaImage
import com.dormerex.NewTuner.ui.components.EmailOrPhoneField
import com.dormerex.NewTuner.ui.components.TightUnderlineTextField
import com.dormerex.NewTuner.ui.theme.CardBg
import com.dormerex.NewTuner.ui.theme.DividerColor
import com.dormerex.NewTuner.ui.theme.LocalAccentColor
import com.dormerex.NewTuner.ui.theme.PageBg
import com.dormerex.NewTuner.ui.theme.TextPrimary
import com.dormerex.NewTuner.ui.theme.TextSecondary
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.noRippleClick
import com.dormerex.NewTuner.ui.utils.parseContactId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * 找回密码页（支持邮箱或中国大陆手机号）
 *
 * 功能：
 * - 邮箱/手机号输入 → 存在性校验
 * - 图形验证码校验通过后，才能发送验证码
 * - 验证码 + 新密码设置（规则与注册一致）
 * - 成功后 Toast 提示并可回上级
 */
@Composable

fun ForgotPasswordPage(
    extraBottom: Dp = 0.dp,
    model: ForgotPasswordViewModel? = null,
    onSuccessBack: (() -> Unit)? = null
) {
    // The accent color comes from the composition local and highlights enabled controls, the
    // account-found hint and the captcha check mark.
    val accent = LocalAccentColor.current

    // ===== ViewModel & UI 状态 =====
    val vm: ForgotPasswordViewModel = model ?: run {
        // With no model passed in, the view model is scoped to the current ViewModelStoreOwner. If
        // no owner is provided, this throws instead of building the view model some other way.
        val owner = LocalViewModelStoreOwner.current
            ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        viewModel(owner)
    }
    // ui is read from the view model on each composition. Every flag derived below (sendBtnText,
    // canSendEmailCode, canSubmit) comes from this one snapshot.
    val ui = vm.ui.value

    // ===== 表单状态 =====
    var submitAttempted by remember { mutableStateOf(false) }
    // Each password field has a focused/touched pair. A field counts as touched only after it has
    // gained focus and then lost it. An unfocused callback that arrives before the field was ever
    // focused leaves touched false, so errors do not show on an untouched form.
    var newPwFocused by remember { mutableStateOf(false) }
    var newPwTouched by remember { mutableStateOf(false) }
    var confirmFocused by remember { mutableStateOf(false) }
    var confirmTouched by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    // contactId is set by onRecognized or by the submit-time recheck. While it is null, sending a
    // code is blocked and the send link names this as the first reason.
    var contactId by remember { mutableStateOf<ContactId?>(null) }
    var code by remember { mutableStateOf("") }
    var newPw by remember { mutableStateOf("") }
    var confirmPw by remember { mutableStateOf("") }
    var newPwVisible by remember { mutableStateOf(false) }
    var confirmVisible by remember { mutableStateOf(false) }

    // ===== 图形验证码（本地校验）=====
    var captchaInput by remember { mutableStateOf("") }   // 用户输入
    // captchaOk only drives the captcha field's trailing icon. null hides the icon, and true or
    // false shows a check or a cross. Sending is gated by captchaPassed instead.
    var captchaOk by remember { mutableStateOf<Boolean?>(null) }
    // Holds the code most recently reported by CaptchaImage through onNewCode. It is empty until
    // the image reports one, and captchaPassed cannot be true with empty input anyway.
    var captchaCode by remember { mutableStateOf("") }

    val hintStyle =
        MaterialTheme.typography.bodySmall.copy(color = TextPrimary, fontSize = 14.sp, lineHeight = 18.sp)

    // ===== 事件 / 校验 =====
    val ctx = LocalContext.current
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // This effect is keyed on ui.success, so it reruns each time the flag changes, but it acts
    // only when the flag is true. The caller's onSuccessBack wins over the system back dispatcher.
    // If neither exists, the page stays put after the toast.
    LaunchedEffect(ui.success) { if (ui.success) {
        Toast.makeText(ctx, "密码已重置", Toast.LENGTH_SHORT).show()
        delay(800)
        if (onSuccessBack != null) onSuccessBack() else backDispatcher?.onBackPressed()
    } }
    // Keyed on vm, so a different view model restarts collection. collectLatest cancels handling
    // of an earlier event if a new one arrives first, and each event is passed to the function
    // that forgotPwdToastCollector returns for this context.
    LaunchedEffect(vm) { vm.events.collectLatest { e -> forgotPwdToastCollector(ctx)(e) } }

    // Example: a countdown of 42 shows "42s", and at 0 the label goes back to the send text.
    val sendBtnText = if (ui.sendCountdown > 0) "${ui.sendCountdown}s" else "发送验证码"

    // 本地校验（图形）
    val captchaPassed =
        captchaInput.trim().isNotEmpty() && captchaInput.trim().equals(captchaCode, ignoreCase = true)
    // All six conditions must hold. Example: contact parsed, emailExists true, typed " aB3d "
    // against captchaCode "AB3D" (trim plus ignoreCase passes), no check or load running,
    // countdown 0, so sending is enabled. An emailExists of null (not checked yet) keeps sending
    // disabled.
    val canSendEmailCode = contactId != null && ui.emailExists == true && captchaPassed && !ui.emailChecking && !ui.loading && ui.sendCountdown == 0

    // 密码规则（复用注册校验）
    val pwIssues = RegisterValidators.passwordIssues(newPw)
    // Confirmation issues depend on both passwords, so editing the first field can add or clear
    // mismatch errors on the second.
    val confirmIssues = RegisterValidators.confirmPasswordIssues(newPw, confirmPw)
    // An error list appears only after the field is touched or a submit was tried, and only while
    // issues remain.
    val showNewPwErrors = (newPwTouched || submitAttempted) && pwIssues.isNotEmpty()
    val showConfirmErrors = (confirmTouched || submitAttempted) && confirmIssues.isNotEmpty()
    // Submission needs a confirmed existing account, a non-blank code, no password or confirmation
    // issues, and no request in flight. Example: emailExists true, code "123456", and both
    // passwords valid and equal give true.
    val canSubmit = ui.emailExists == true && code.isNotBlank() && pwIssues.isEmpty() && confirmIssues.isEmpty() && !ui.loading

    // 外框：消除系统栏的占位
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg)
            .consumeVerticalSystemInsets()
    ) { Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .padding(top = 10.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // ===== 邮箱或手机号输入 + 场景校验提示 =====
        EmailOrPhoneField(
            value = email,
            onValueChange = { email = it },
            color = accent,
            modifier = Modifier.fillMaxWidth(),
            onRecognized = {
                contactId = it
                vm.checkIdentifier(email.trim())
            }
        )

        // The spinner takes precedence while a check runs. Otherwise the hint follows emailExists,
        // and null shows nothing.
        if (ui.emailChecking) {
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(6.dp))
                Text("正在检查账号…", color = TextSecondary, style = hintStyle)
            }
        } else when (ui.emailExists) {
            false -> {
                Spacer(Modifier.height(4.dp))
                Text("该账号未注册，无法找回", color = TextSecondary, style = hintStyle)
            }
            true -> {
                Spacer(Modifier.height(4.dp))
                Text("账号已注册，可找回", color = accent, style = hintStyle)
            }
            null -> {}
        }

        Spacer(Modifier.height(8.dp))

        // ===== 图形验证码（放于发送按钮之前）=====
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 输入框
            TightUnderlineTextField(
                value = captchaInput,
                onValueChange = { captchaInput = it; captchaOk = null },
                placeholder = "输入图形验证码",
                color = accent,
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { focus ->
                        // 失焦时做本地校验
                        if (!focus.isFocused) {
                            // The blur check uses the same trimmed, case-insensitive comparison as
                            // captchaPassed. It only updates the icon and does not affect the send
                            // gate.
                            captchaOk = captchaInput.trim().equals(captchaCode, ignoreCase = true)
                        }
                    },
                leadingIcon = { Icon(Icons.Filled.Security, contentDescription = null) },
                trailingIcon = {
                    when (captchaOk) {
                        true -> Icon(Icons.Filled.CheckCircle, null, tint = accent)
                        false -> Icon(Icons.Filled.Close, null, tint = Color(0xFFD32F2F))
                        null -> {}
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next)
            )

            Spacer(Modifier.width(10.dp))

            // 验证码图片
            CaptchaImage(
                modifier = Modifier
                    .size(width = 96.dp, height = 40.dp)
                    .clip(MaterialTheme.shapes.small),
                onNewCode = { code -> captchaCode = code; captchaOk = null }
            )
        }

        Spacer(Modifier.height(8.dp))

        // ===== 验证码 =====
        TightUnderlineTextField(
            value = code,
            onValueChange = { code = it },
            placeholder = "验证码",
            color = accent,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            leadingIcon = { Icon(Icons.Filled.Email, contentDescription = null) },
            trailingIcon = {
                val smallTextStyle  = TextStyle(fontSize = 12.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A thin vertical divider separates the code input from the send link inside
                    // the trailing slot.
                    Box(
                        modifier = Modifier
                            .height(18.dp)
                            .width(1.dp)
                            .background(color = DividerColor)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = sendBtnText,
                        color = if (canSendEmailCode) accent else TextSecondary,
                        style = smallTextStyle,
                        modifier = Modifier.noRippleClick {
                            // A disabled link still reacts to taps and shows a toast explaining
                            // the block. The order of the branches decides which reason wins.
                            // Example: a parsed contact whose check is still running reports the
                            // check, even if the captcha is also empty.
                            if (!canSendEmailCode) {
                                val msg = when {
                                    contactId == null -> "请输入正确的邮箱或手机号"
                                    ui.emailChecking -> "正在检查账号，请稍候…"
                                    ui.emailExists != true -> "该账号未注册，无法发送验证码"
                                    !captchaPassed -> "请先完成图形验证码"
                                    ui.sendCountdown > 0 -> "请等待 ${ui.sendCountdown}s 后再试"
                                    ui.loading -> "请稍候…"
                                    else -> "暂时无法发送验证码，请稍后再试"
                                }
                                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                                return@noRippleClick
                            }
                            // 点击发送后，立即把“图形验证码”置为通过（绿色✔）
                            captchaOk = captchaPassed
                            // The trimmed raw text is sent, not contactId. The flag passed is
                            // always true because of the gate above.
                            vm.sendCodeUnified(email.trim(), captchaPassed, null)
                        }
                    )
                }
            }
        )

        Spacer(Modifier.height(8.dp))

        // ===== 新密码 =====
        TightUnderlineTextField(
            value = newPw,
            onValueChange = { newPw = it },
            placeholder = "新密码（8~32 位）",
            color = accent,
            modifier = Modifier.onFocusChanged { f -> if (f.isFocused) newPwFocused = true else if (newPwFocused) newPwTouched = true },
            isError = showNewPwErrors,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
            visualTransformation = if (newPwVisible) VisualTransformation.None else PasswordVisualTransformation(),
            leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
            trailingIcon = {
                Icon(
                    imageVector = if (newPwVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp).noRippleClick { newPwVisible = !newPwVisible }
                )
            }
        )
        // One hint line is drawn per issue string, in the order passwordIssues returns them.
        if (showNewPwErrors) {
            Spacer(Modifier.height(4.dp))
            pwIssues.forEach { Text(it, color = TextSecondary, style = hintStyle) }
        }

        Spacer(Modifier.height(8.dp))


        // ===== 确认密码 =====
        TightUnderlineTextField(
            value = confirmPw,
            onValueChange = { confirmPw = it },
            placeholder = "重复新密码",
            color = accent,
            modifier = Modifier.onFocusChanged { f -> if (f.isFocused) confirmFocused = true else if (confirmFocused) confirmTouched = true },
            isError = showConfirmErrors,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            visualTransformation = if (confirmVisible) VisualTransformation.None else PasswordVisualTransformation(),
            leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
            trailingIcon = {
                Icon(
                    imageVector = if (confirmVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp).noRippleClick { confirmVisible = !confirmVisible }
                )
            }
        )
        // Confirmation issues are listed the same way, one line per string, once the confirmation
        // field is touched or a submit was tried.
        if (showConfirmErrors) {
            Spacer(Modifier.height(4.dp))
            confirmIssues.forEach { Text(it, color = TextSecondary, style = hintStyle) }
        }

        Spacer(Modifier.height(14.dp))

        // ===== 提交 =====
        Button(
            onClick = {
                submitAttempted = true
                newPwTouched = true
                confirmTouched = true

                // 点完成才补发存在性校验
                val raw = email.trim()
                if (raw.isNotEmpty() && ui.emailExists == null && !ui.emailChecking) {
                    val recheck = parseContactId(raw)
                    if (recheck != null) {
                        contactId = recheck
                        vm.checkIdentifier(raw)
                    } else {
                        android.widget.Toast.makeText(ctx, "请输入正确的邮箱或手机号", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }

                if (!canSubmit) return@Button
                vm.submitResetUnified(raw, code.trim(), newPw)
            },
            enabled = canSubmit,
            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.Black),
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (ui.loading) "请稍候…" else "完成") }

        Spacer(Modifier.height(10.dp))
        // A static info card under the button states which contact types are supported and the
        // order of steps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(CardBg)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Info, contentDescription = null, tint = accent)
            Spacer(Modifier.width(8.dp))
            Text(
                "当前支持邮箱/中国大陆手机号找回；请先完成账号存在性校验并获取验证码。",
                color = TextSecondary,
                style = hintStyle
            )
        }

        Spacer(Modifier.weight(1f))
        // The bottom spacer's extra height adds the caller's extraBottom to 12 dp, so content that
        // scrolls can clear anything the caller overlays at the bottom.
        BottomInsetsSpacer(false, minHeight = 12.dp, extraHeight = 12.dp + extraBottom)
    }; if (ui.loading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
}
