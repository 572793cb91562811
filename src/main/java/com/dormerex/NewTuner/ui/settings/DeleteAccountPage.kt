/*
 * Renders the account-deletion screen: a red warning block, a captcha field beside a captcha
 * image, a password field and a delete button that needs both inputs. Pressing the button opens a
 * confirmation dialog whose confirm button stays disabled for a five-second countdown. Confirming
 * calls the view model's deleteDirect with the trimmed password and the DataStore. The view
 * model's ui state drives the loading overlay and button labels, and its events flow supplies
 * toast messages. When success turns true, the page shows a toast, waits 500 ms and then calls
 * onSuccessBack.
 */
package com.dormerex.NewTuner.ui.settings

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.ui.common.BottomInsetsSpacer
import com.dormerex.NewTuner.ui.common.consumeVerticalSystemInsets
import com.dormerex.NewTuner.ui.components.CaptchaImage
import com.dormerex.NewTuner.ui.components.TightUnderlineTextField
import com.dormerex.NewTuner.ui.theme.Danger
import com.dormerex.NewTuner.ui.theme.LocalAccentColor
import com.dormerex.NewTuner.ui.theme.PageBg
import com.dormerex.NewTuner.ui.theme.textPrimary
import com.dormerex.NewTuner.ui.utils.noRippleClick
import kotlinx.coroutines.flow.collectLatest


/**
 * Decorative verified icon, with no content description.
 */
private val verifiedIcon: @Composable () -> Unit = { Icon(Icons.Filled.Verified, contentDescription = null) }

private val lockIcon: @Composable () -> Unit = { Icon(Icons.Filled.Lock, contentDescription = null) }

/**
 * Cancel label for a row-scoped slot such as a button's content.
 */
private val cancelText: @Composable RowScope.() -> Unit = {
    Text("取消")
}

private val confirmDeleteText: @Composable () -> Unit = {
    Text("确认删除账户")
}

/**
 * Warning text column capped at 420 dp tall, so text beyond that height scrolls inside the column
 * instead of growing it.
 */
private val deleteWarningColumn: @Composable () -> Unit = {
    Column(
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("删除后无法恢复，包括所有账户资料与订阅记录。此操作将立即生效。", color = textPrimary)
    }
}



/**
 * A caller may inject viewModel; otherwise the page obtains one itself. topPadding only enlarges
 * the bottom spacer, and onSuccessBack may be null, in which case success shows the toast without
 * navigating.
 */
@Composable
fun DeleteAccountPage(
    prefsDataStore: DataStore<Preferences>,
    topPadding: Dp = 0.dp,
    viewModel: DeleteAccountViewModel? = null,
    onSuccessBack: (() -> Unit)? = null
) {
    val accentColor = LocalAccentColor.current
    // The Compose viewModel() helper scopes the fallback instance to the current
    // ViewModelStoreOwner, so recompositions reuse the same instance.
    val vm = viewModel ?: androidx.lifecycle.viewmodel.compose.viewModel<DeleteAccountViewModel>()
    // Snapshot of the view model state for this composition; its success and loading fields key
    // the effects, button labels and overlay below.
    val uiState = vm.ui.value
    val context = LocalContext.current
    // The delayed success effect reads the callback through this holder, so it invokes the latest
    // lambda even if the caller passes a new one during the 500 ms wait.
    val successBack = rememberUpdatedState(onSuccessBack)

    // Keyed on Unit, so collection starts once when the page enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        vm.events.collectLatest { event ->
            when (event) { is DeleteAccountUiEvent.Toast -> Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show() }
        }
    }
    // 成功则先提示再返回
    LaunchedEffect(uiState.success) {
        // The effect restarts on every change of success, but only the true case shows the toast
        // and navigates.
        if (uiState.success) {
            Toast.makeText(context, "账户已删除", Toast.LENGTH_SHORT).show()
            // The pause lets the toast appear before leaving. If success changes within these 500
            // ms, the effect is cancelled and the callback is never invoked.
            kotlinx.coroutines.delay(500)
            successBack.value?.invoke()
        }
    }

    // Typed captcha and password survive configuration changes through rememberSaveable. The
    // generated code is held only in remember and is replaced whenever CaptchaImage reports a new
    // code.
    var inputCaptcha by rememberSaveable { mutableStateOf("") }
    var generatedCaptcha by remember { mutableStateOf("") }
    // Tri-state result: null means not yet checked and shows no trailing icon. true or false is
    // set when the captcha field loses focus.
    var captchaMatches by remember { mutableStateOf<Boolean?>(null) }

    var password by rememberSaveable { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    // Keyed on every input it reads. For example, password "abc", typed " Ab3x " and generated
    // "AB3X" trim and compare case-insensitively as equal, so the result is true unless loading.
    val canDelete by remember(password, inputCaptcha, generatedCaptcha, uiState.loading) {
        derivedStateOf { password.isNotBlank() && inputCaptcha.trim().equals(generatedCaptcha, ignoreCase = true) && !uiState.loading }
    }
    // Remembered so the same transformation instance is reused across recompositions.
    val passwordTransformation = remember { PasswordVisualTransformation() }

    var showConfirm by remember { mutableStateOf(false) }
    // Each time showConfirm turns true, the count resets to 5 and drops by one per second until 0.
    // Closing the dialog cancels the loop, and the next opening starts again from 5.
    var secondsLeft by remember { mutableStateOf(0) }
    LaunchedEffect(showConfirm) {
        if (showConfirm) {
            secondsLeft = 5
            while (secondsLeft > 0) { kotlinx.coroutines.delay(1000); secondsLeft -= 1 }
        }
    }

    // The Box stacks the loading overlay on top of the scrolling form.
    Box(modifier = Modifier.fillMaxSize().background(PageBg).consumeVerticalSystemInsets(), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(top = 10.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer, MaterialTheme.shapes.medium).padding(12.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                Icon(Icons.Filled.Warning, contentDescription = null, tint = Danger)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text("1、无法再次登录：删除后，您将无法使用该账号以及与其关联的任何登录方式（邮箱、手机号、第三方登录等）登录或找回，账号将被永久注销且不可恢复。", color = Danger, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(6.dp))
                    Text("2、会员与订阅清除：如已开通会员/订阅，相关订单、权益、到期时间等将同时删除，不可找回、不可转移，且费用不予退还；由此产生的损失需由您自行承担。", color = Danger, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(6.dp))
                    Text("3、全部数据清空：与该账号有关的所有信息与资料将被彻底清除，包括但不限于：个人资料（昵称、头像、邮箱/手机号）、绑定与设备授权、历史记录、偏好设置、订单记录以及其他与账号关联的数据。清除后无法恢复，我们也无法协助找回。", color = Danger, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Spacer(Modifier.height(16.dp))

            // 图形验证码
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Editing clears captchaMatches so a stale tick or cross disappears. The match is
                // re-evaluated only when the field loses focus, using the same trim and
                // case-insensitive rule as canDelete.
                TightUnderlineTextField(value = inputCaptcha, onValueChange = { inputCaptcha = it; captchaMatches = null }, color = accentColor, modifier = Modifier.weight(1f).onFocusChanged { focus -> if (!focus.isFocused) { captchaMatches = inputCaptcha.trim().equals(generatedCaptcha, ignoreCase = true) } }, placeholder = "输入图形验证码", leadingIcon = { com.dormerex.NewTuner.ui.components.SecureIcon(modifier = Modifier.size(20.dp), tint = Color.Unspecified) }, trailingIcon = {
                    val tick = captchaMatches
                    when (tick) {
                        true -> Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = accentColor)
                        false -> Icon(Icons.Filled.Close, contentDescription = null, tint = Color(0xFFD32F2F))
                        null -> {}
                    }
                }, isError = captchaMatches == false, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next, autoCorrect = false))
                Spacer(Modifier.width(10.dp))
                // Each new code from the image replaces the expected value and discards the
                // previous check result, so the user must be re-checked against the new code.
                CaptchaImage(modifier = Modifier.size(width = 96.dp, height = 40.dp).clip(MaterialTheme.shapes.small), onNewCode = { generatedCaptcha = it; captchaMatches = null })
            }
            Spacer(Modifier.height(16.dp))

            // 密码
            TightUnderlineTextField(value = password, onValueChange = { password = it }, color = accentColor, placeholder = "请输入账户密码以确认身份", leadingIcon = { com.dormerex.NewTuner.ui.components.SecureIcon(modifier = Modifier.size(20.dp), tint = Color.Unspecified) }, trailingIcon = { androidx.compose.material3.Icon(imageVector = if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, contentDescription = null, modifier = Modifier.size(20.dp).noRippleClick { passwordVisible = !passwordVisible }) }, visualTransformation = if (passwordVisible) VisualTransformation.None else passwordTransformation, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done, autoCorrect = false))
            Spacer(Modifier.height(16.dp))

            // Opening the dialog is gated on canDelete, and the enabled flag also greys the button
            // out. The label switches to a waiting text while a request is loading.
            Button(onClick = { if (canDelete) showConfirm = true }, enabled = canDelete, colors = ButtonDefaults.buttonColors(containerColor = Danger, contentColor = Color.White), modifier = Modifier.fillMaxWidth()) { Text(if (uiState.loading) "请稍候…" else "确认删除账户") }
            Spacer(Modifier.weight(1f))
            // topPadding is added to the last size passed to the bottom spacer.
            BottomInsetsSpacer(false, 12.dp, 12.dp + topPadding)
        }

        // Centered spinner drawn over the whole form while a request is in flight.
        if (uiState.loading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { androidx.compose.material3.CircularProgressIndicator() }
        }
    }

    // Outside taps and the cancel button cannot close the dialog while loading. Confirm is enabled
    // only when not loading and the countdown has reached 0, and its label shows the remaining
    // seconds, for example 确认删除（3s）.
    if (showConfirm) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { if (!uiState.loading) showConfirm = false },
            title = { Text("再次确认删除账户") },
            text = { Text("此操作不可逆，将删除账户及相关资料，已开通会员与订阅将被清除且不予退还。确认继续？") },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { vm.deleteDirect(password.trim(), prefsDataStore) }, enabled = !uiState.loading && secondsLeft <= 0) { Text(if (secondsLeft > 0) "确认删除（${secondsLeft}s）" else "确认删除") }
            },
            dismissButton = { androidx.compose.material3.TextButton(onClick = { showConfirm = false }, enabled = !uiState.loading) { Text("取消") } }
        )
    }
}
