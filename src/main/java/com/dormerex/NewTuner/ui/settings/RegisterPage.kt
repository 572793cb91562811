/*
 * Builds the registration form. Text inputs live in local remembered state, while loading,
 * countdown and success come from the view model's ui. The captcha is compared on the device, and
 * only the true/false result goes to sendCodeUnified. The register button is enabled by local
 * password checks. The view model's success flag then triggers the onRegistered callback, and its
 * events are shown as toasts.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dormerex.NewTuner.ui.components.CaptchaImage
import com.dormerex.NewTuner.ui.components.TightUnderlineTextField
import com.dormerex.NewTuner.ui.theme.LocalAccentColor
import com.dormerex.NewTuner.ui.theme.pageBg
import com.dormerex.NewTuner.ui.theme.textSecondary

/**
 * 注册页：邮箱或手机号 + 图形验证码 + 短信/邮件验证码 + 密码。成功后已登录，回调 onRegistered。
 */
@Composable
fun RegisterPage(
    padding: Dp = 0.dp,
    onRegisterSuccess: () -> Unit = {},
    onLoginClick: () -> Unit = {},
    onRegistered: () -> Unit = onRegisterSuccess,
    model: RegisterViewModel? = null,
) {
    // A caller may pass its own view model. Otherwise viewModel() supplies one from the nearest
    // ViewModelStoreOwner.
    val vm = model ?: viewModel<RegisterViewModel>()
    val ui = vm.ui.value
    val accent = LocalAccentColor.current
    val context = LocalContext.current
    // rememberUpdatedState lets the success effect call the latest onRegistered even if the caller
    // passes a new lambda, without restarting the effect.
    val done by rememberUpdatedState(onRegistered)
    var identifier by remember { mutableStateOf("") }
    var captchaInput by remember { mutableStateOf("") }
    // Holds the code CaptchaImage last reported through onNewCode. It is compared with the trimmed
    // input ignoring case, so "ab3k" matches " AB3K ".
    var captchaCode by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var password2 by remember { mutableStateOf("") }

    LaunchedEffect(vm) { vm.events.collect(ToastEventCollector(context)) }
    // Keyed on success, the effect reruns whenever the flag changes and calls done() only when it
    // is true. A flag that is already true on first composition fires at once.
    LaunchedEffect(ui.success) { if (ui.success) done() }

    // Both lists are recomputed on every recomposition, and an empty sum means both passwords are
    // acceptable. The confirm field shows an error once it has text and any issue exists,
    // including an issue with the first password.
    val pwIssues = RegisterValidators.passwordIssues(password) + RegisterValidators.confirmPasswordIssues(password, password2)
    Column(
        Modifier.fillMaxSize().background(pageBg).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TightUnderlineTextField(identifier, { identifier = it }, accent, placeholder = "邮箱或手机号",
            onFocusLost = { vm.checkIdentifier(identifier.trim()) })
        Row(verticalAlignment = Alignment.CenterVertically) {
            TightUnderlineTextField(captchaInput, { captchaInput = it }, accent, Modifier.weight(1f), placeholder = "图形验证码")
            Spacer(Modifier.width(10.dp))
            CaptchaImage(Modifier.size(width = 96.dp, height = 40.dp), onNewCode = { captchaCode = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TightUnderlineTextField(code, { code = it }, accent, Modifier.weight(1f), placeholder = "验证码")
            TextButton(
                onClick = { vm.sendCodeUnified(identifier.trim(), captchaInput.trim().equals(captchaCode, ignoreCase = true), null) },
                enabled = ui.sendCountdown == 0 && !ui.loading
            ) { Text(if (ui.sendCountdown > 0) "${ui.sendCountdown}s" else "获取验证码", color = accent) }
        }
        TightUnderlineTextField(password, { password = it }, accent, placeholder = "设置密码",
            visualTransformation = PasswordVisualTransformation())
        TightUnderlineTextField(password2, { password2 = it }, accent, placeholder = "确认密码",
            visualTransformation = PasswordVisualTransformation(), isError = password2.isNotEmpty() && pwIssues.isNotEmpty())
        Button(
            onClick = { vm.register(identifier, code, password) },
            enabled = !ui.loading && pwIssues.isEmpty() && identifier.isNotBlank() && code.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = accent)
        ) { Text("注册并登录") }
        TextButton(onClick = onLoginClick) { Text("已有账号？去登录", color = textSecondary) }
        // The caller's padding is added only at the end of the scrolled content, so the last
        // button can scroll clear of anything covering the bottom.
        Spacer(Modifier.height(padding))
    }
}
