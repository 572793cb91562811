/*
 * Renders the sign-in screen and drives sign-in through a LoginViewModel, with a password mode and
 * a code mode that accepts an email address or a phone number. Text fields, checkbox state,
 * captcha state and the resend countdown are local Compose state, while loading and account-check
 * results arrive from vm.ui. One-off results arrive on vm.events. A bottom bar offers QQ and
 * WeChat sign-in. QQ returns through an activity-result launcher, and WeChat returns through
 * WechatAuthBus. Each path needs the agreement checkbox ticked and a begin call on the view model
 * before it starts, and it must release that claim when it fails.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dormerex.NewTuner.BuildConfig
import com.dormerex.NewTuner.ui.auth.qq.QqAuthActivity
import com.dormerex.NewTuner.ui.auth.qq.QqAuthResult
import com.dormerex.NewTuner.ui.common.BottomInsetsSpacer
import com.dormerex.NewTuner.ui.common.consumeVerticalSystemInsets
import com.dormerex.NewTuner.ui.components.CaptchaImage
import com.dormerex.NewTuner.ui.theme.buttonInactiveBg
import com.dormerex.NewTuner.ui.theme.buttonInactiveFg
import com.dormerex.NewTuner.ui.theme.dividerColor
import com.dormerex.NewTuner.ui.theme.localAccentColor
import com.dormerex.NewTuner.ui.theme.pageBg
import com.dormerex.NewTuner.ui.theme.textPrimary
import com.dormerex.NewTuner.ui.theme.textSecondary
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.noRippleClick
import com.dormerex.NewTuner.ui.utils.parseContactId
import com.dormerex.NewTuner.ui.utils.PlainIconButton
import com.dormerex.NewTuner.ui.wechat.WechatAuthBus
import com.dormerex.NewTuner.ui.wechat.WechatAuthManager
import kotlinx.coroutines.delay

/**
 * The property value is joined to the file name with no separator, so a base ending in a slash
 * gives base + "agreement.html"; when the property is unset, the fixed fallback is used. Both
 * values are read once, when the file's top-level properties are first initialised.
 */
private val AGREEMENT_URL = System.getProperty("newtuner.api.base")?.plus("agreement.html") ?: "https://legal.example/agreement.html"
/**
 * This link is built the same way as AGREEMENT_URL, from the same property, with "privacy.html" as
 * the file name.
 */
private val PRIVACY_URL = System.getProperty("newtuner.api.base")?.plus("privacy.html") ?: "https://legal.example/privacy.html"

/**
 * The four callbacks default to no-ops, so the page can be shown with no wiring. bottomSpacing
 * only adds to the space below the bottom icon bar.
 */
@Composable
fun LoginPage(
    bottomSpacing: Dp = 0.dp,
    onBack: () -> Unit = {},
    onForgotPassword: () -> Unit = {},
    onLoginSuccess: () -> Unit = {},
    model: LoginViewModel? = null,
    ) {
    val accent = localAccentColor.current
    val context = LocalContext.current

    // ViewModel
    val vm: LoginViewModel =
        model ?: (context.findActivity() as? ComponentActivity)?.let {
            // Resolution order is: an explicitly passed model, then a view model scoped to the
            // activity found from the context, then the nearest default ViewModelStoreOwner. With
            // activity scope, the instance lasts as long as that activity's ViewModelStore, not as
            // long as this composable.
            viewModel<LoginViewModel>(viewModelStoreOwner = it)
        } ?: viewModel<LoginViewModel>()

    // Both modes' inputs are remembered outside the mode branches, so switching modes and back
    // keeps what was typed.
    var mode by remember { mutableStateOf(LoginMode.PASSWORD) }
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }

    var identifier by remember { mutableStateOf("") }
    var phoneText by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    var emailText by remember { mutableStateOf("") }
    var parsedContact by remember { mutableStateOf<ContactId?>(null) }

    // emailCaptchaInput is what the user typed. captchaCodeState is the code reported by
    // CaptchaImage. captchaOk is null until the captcha field loses focus, and it returns to null
    // on every edit or new image.
    var emailCaptchaInput by remember { mutableStateOf("") }
    var captchaCodeState by remember { mutableStateOf("") }
    var captchaOk by remember { mutableStateOf<Boolean?>(null) }
    var emailCode by remember { mutableStateOf("") }

    // The value is the seconds left before another code may be sent; 0 means sending is allowed as
    // far as the timer is concerned.
    var sendCountdown by remember { mutableStateOf(0) }

    val uiState by vm.ui.collectAsStateWithLifecycle()

    val dens = LocalDensity.current
    // This holds the measured height of the bottom icon bar in dp, used as bottom padding for the
    // scrolling column. It is 0 until the first size callback.
    var iconBarHeightDp by remember { mutableStateOf(0.dp) }

    val isEmailFill = remember(identifier) { identifier.contains("@") && identifier.contains(".") }

    // 登录事件：成功后回调，其余以提示展示
    LaunchedEffect(vm) {
        // Keyed on vm, so the collector restarts if a different view model instance is supplied.
        // Event types other than the two handled are ignored.
        vm.events.collect { ev ->
            when (ev) {
                is LoginUiEvent.LoginSuccess -> onLoginSuccess()
                is LoginUiEvent.Toast -> Toast.makeText(context, ev.message, Toast.LENGTH_SHORT).show()
                else -> Unit
            }
        }
    }

    // 微信授权回调事件
    LaunchedEffect(vm) {
        // Only a Success event carries a code into signInByWechat. Every other event releases the
        // WeChat claim taken by tryBeginWechatAuth, so a later tap can start again.
        WechatAuthBus.events.collect { ev ->
            when (ev) {
                is WechatAuthBus.Event.Success -> vm.signInByWechat(ev.code)
                else -> {
                    // Without this call, tryBeginWechatAuth would keep refusing new attempts after
                    // a failed one.
                    vm.endWechatAuth()
                    Toast.makeText(context, "微信授权失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // This is kept as a State object rather than a delegate because the remembered onLoginClick
    // lambda reads .value at click time.
    val checkboxChecked = remember { mutableStateOf(false) }

    // The result callback first releases the QQ claim unconditionally, so every outcome (success,
    // cancel or error) frees it.
    val qqLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            vm.endQqAuth()

            val data = result.data
            val authResult = QqAuthResult.fromIntent(data)

            // Sign-in only proceeds when the activity reports RESULT_OK and a token is present. A
            // RESULT_OK with a null token takes the error path.
            if (result.resultCode == Activity.RESULT_OK && authResult.accessToken != null) {
                vm.signInByQq(
                    accessToken = authResult.accessToken,
                    openId = authResult.openId,
                    unionId = authResult.unionId,
                )
            } else {
                // The message prefers the error text carried back in the result and otherwise uses
                // a generic retry message.
                val msg = authResult.errorMessage ?: "QQ 授权失败，请重试"
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }

    // The lambda is remembered only on context and vm, yet it still sees current input. This is
    // because mode, account, password and emailCode are delegated states, so their values are read
    // when the lambda runs, not when it is created.
    val onLoginClick =
        remember(context, vm) {
            {
                // This check repeats the button's enabled rule. It stops sign-in when the
                // agreement is not accepted, even if the lambda is invoked some other way.
                if (!checkboxChecked.value) {
                    Toast.makeText(context, "请先阅读并同意《用户协议》和《隐私政策》", Toast.LENGTH_SHORT).show()
                } else {
                    // Password mode sends the raw account and password. Code mode sends only the
                    // entered code, so the account must already be known to the view model from
                    // the earlier check and send steps.
                    when (mode) {
                        LoginMode.PASSWORD -> vm.signInByPassword(account, password)
                        LoginMode.EMAIL -> vm.verifyCodeAndSignIn(emailCode)
                    }
                }
                Unit
            }
        }

    // Each decrement changes the key, which relaunches this effect. Starting from 60, the sequence
    // runs 60→59→…→0 about one second apart and stops at 0, because the guard then skips the
    // delay.
    LaunchedEffect(sendCountdown) {
        if (sendCountdown > 0) {
            delay(1000)
            sendCountdown -= 1
        }
    }

    // Sending is allowed only when all of these hold: the contact parsed, the account check
    // finished and found the account, the captcha matched, and the countdown is 0.
    val canSendEmailCode =
        parsedContact != null &&
            uiState.identifierExists == true &&
            !uiState.identifierChecking &&
            captchaOk == true &&
            sendCountdown == 0
    // While counting, the label shows the seconds left, such as "42s"; otherwise it shows the send
    // label.
    val sendBtnText = if (sendCountdown > 0) "${sendCountdown}s" else "发送验证码"

    // Code-mode sign-in also needs a confirmed account and a non-blank code. captchaOk is not
    // required here, because it gates sending, not sign-in.
    val canLoginEmail =
        !uiState.loading &&
            checkboxChecked.value &&
            uiState.identifierExists == true &&
            emailCode.isNotBlank()

    // The icon bar is a second child aligned to the bottom of this Box, so it overlays the
    // scrolling column rather than following it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
            .consumeVerticalSystemInsets(),
        contentAlignment = Alignment.TopStart
    ) {
        // Bottom padding equal to the measured icon bar height keeps the last rows of the form
        // scrollable above the overlaid bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .padding(top = 12.dp)
                .padding(bottom = iconBarHeightDp)
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(modifier = Modifier.height(28.dp))

            // Only one mode's fields are composed at a time. The other mode's values stay in
            // remembered state.
            if (mode == LoginMode.PASSWORD) {
                TextField(
                    value = account,
                    onValueChange = { account = it },
                    placeholder = { Text("邮箱/手机号") },
                    leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null) },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Next
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        cursorColor = accent,
                        focusedIndicatorColor = textSecondary,
                        unfocusedIndicatorColor = dividerColor
                    )
                )

                Spacer(modifier = Modifier.height(16.dp))

                // ImeAction.Done only sets the keyboard key; no keyboard action handler is
                // attached, so sign-in still requires the button.
                TextField(
                    value = password,
                    onValueChange = { password = it },
                    placeholder = { Text("密码") },
                    leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    singleLine = true,
                    visualTransformation = if (passwordVisible) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    trailingIcon = {
                        PlainIconButton(onClick = { passwordVisible = !passwordVisible }) {
                            Icon(
                                imageVector = if (passwordVisible) {
                                    Icons.Filled.VisibilityOff
                                } else {
                                    Icons.Filled.Visibility
                                },
                                contentDescription = null,
                            )
                        }
                    },
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        cursorColor = accent,
                        focusedIndicatorColor = textSecondary,
                        unfocusedIndicatorColor = dividerColor
                    )
                )
            } else {
                // Editing clears parsedContact, which at once disables sending until the field
                // loses focus and the text is parsed again.
                TextField(
                    value = emailText,
                    onValueChange = {
                        emailText = it
                        parsedContact = null
                        vm.resetIdentifierCheck()   // 账号改变，清旧检查结果
                    },
                    placeholder = { Text("name@example.com 或 138xxxxxxxx") },
                    leadingIcon = { Icon(Icons.Filled.Email, contentDescription = null) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { f ->
                            if (!f.isFocused) {
                                // The text is trimmed before parsing and checking, so leading or
                                // trailing spaces do not affect the result. Compose also calls
                                // this callback when the field is first attached unfocused, so a
                                // check also runs on entering code mode.
                                val text = emailText.trim()
                                parsedContact = parseContactId(text)
                                vm.checkIdentifierForLogin(text)
                            }
                        },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        cursorColor = accent,
                        focusedIndicatorColor = textSecondary,
                        unfocusedIndicatorColor = dividerColor
                    )
                )

                // Checking takes priority over any earlier result. The exists flag is read only
                // when no check is running, and null shows no status line.
                if (uiState.identifierChecking) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(text = "正在检查账号…", color = textSecondary, fontSize = 12.sp)
                    }
                } else if (uiState.identifierExists == false) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(text = "该账号未注册，无法登录", color = textSecondary, fontSize = 12.sp)
                } else if (uiState.identifierExists == true) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(text = "账号已存在，可继续", color = accent, fontSize = 12.sp)
                }

                Spacer(modifier = Modifier.height(16.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight makes the field take the row width left over after the fixed-size
                    // captcha image.
                    TextField(
                        value = emailCaptchaInput,
                        onValueChange = {
                            emailCaptchaInput = it
                            captchaOk = null
                        },
                        placeholder = { Text("请输入右侧图形中的字符") },
                        leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                        trailingIcon = {
                            when (captchaOk) {
                                true -> Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = accent)
                                false -> Icon(
                                    Icons.Filled.Close,
                                    contentDescription = null,
                                    tint = Color(0xFFD32F2F)
                                )
                                null -> Unit
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .onFocusChanged { f ->
                                if (!f.isFocused) {
                                    // The comparison trims the input and ignores case; for
                                    // example, " aB3 " matches a code of "AB3".
                                    val ok = emailCaptchaInput.trim().equals(captchaCodeState, ignoreCase = true)
                                    captchaOk = ok
                                }
                            },
                        isError = captchaOk == false,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Next
                        ),
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = textPrimary,
                            unfocusedTextColor = textPrimary,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent,
                            errorContainerColor = Color.Transparent,
                            cursorColor = accent,
                            focusedIndicatorColor = dividerColor,
                            unfocusedIndicatorColor = dividerColor
                        )
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // Each new image replaces the expected code and clears the previous verdict,
                    // so an old match cannot stay valid for a new image.
                    CaptchaImage(
                        modifier = Modifier.size(96.dp, 40.dp),
                        onNewCode = { code ->
                            captchaCodeState = code
                            captchaOk = null
                        }
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                TextField(
                    value = emailCode,
                    onValueChange = { emailCode = it },
                    placeholder = { Text("请输入邮箱或短信中的验证码") },
                    leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    singleLine = true,
                    trailingIcon = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .width(1.dp)
                                    .height(18.dp)
                                    .background(dividerColor)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = sendBtnText,
                                color = if (canSendEmailCode) accent else textSecondary,
                                modifier = Modifier.noRippleClick {
                                    // When sending is blocked, the message names the first failing
                                    // condition, checked in the same order as canSendEmailCode.
                                    if (!canSendEmailCode) {
                                        val msg = when {
                                            parsedContact == null -> "请输入正确的邮箱或手机号"
                                            uiState.identifierChecking -> "正在检查账号，请稍候…"
                                            uiState.identifierExists != true -> "该账号未注册，无法发送验证码"
                                            captchaOk != true -> "请先完成图形验证码"
                                            sendCountdown > 0 -> "请等待 ${sendCountdown}s 后再试"
                                            else -> "暂时无法发送验证码，请稍后再试"
                                        }
                                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                                        return@noRippleClick
                                    }
                                    // The second argument repeats the captcha comparison at tap
                                    // time. emailText is passed as typed, not trimmed.
                                    vm.sendCodeUnifiedForLogin(
                                        emailText,
                                        emailCaptchaInput.trim().equals(captchaCodeState, ignoreCase = true),
                                        null,
                                    ) {
                                        // The countdown starts only from 0, so a repeated callback
                                        // cannot reset a countdown already running.
                                        if (sendCountdown == 0) sendCountdown = 60
                                    }
                                }
                            )
                        }
                    },
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        cursorColor = accent,
                        focusedIndicatorColor = dividerColor,
                        unfocusedIndicatorColor = dividerColor
                    )
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // This state gates the login button and both third-party sign-ins.
                Checkbox(
                    checked = checkboxChecked.value,
                    onCheckedChange = { checkboxChecked.value = it },
                    colors = CheckboxDefaults.colors(
                        checkedColor = accent,
                        uncheckedColor = dividerColor,
                    )
                )
                Spacer(modifier = Modifier.width(4.dp))
                // The text is rebuilt only when the accent colour changes. Each link text is
                // wrapped in a "URL" annotation that carries its target, and text outside the
                // annotations is plain.
                val annotatedString = remember(accent) {
                    buildAnnotatedString {
                        append("登录表示同意")
                        pushStringAnnotation(tag = "URL", annotation = AGREEMENT_URL)
                        withStyle(SpanStyle(color = accent, textDecoration = TextDecoration.Underline)) {
                            append("《用户协议》")
                        }
                        pop()
                        append("、")
                        pushStringAnnotation(tag = "URL", annotation = PRIVACY_URL)
                        withStyle(SpanStyle(color = accent, textDecoration = TextDecoration.Underline)) {
                            append("《隐私政策》")
                        }
                        pop()
                    }
                }
                // Each tap looks up a "URL" annotation at the tapped character offset; a tap on
                // plain text finds none and does nothing.
                ClickableText(
                    text = annotatedString,
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = textSecondary,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    ),
                    onClick = { offset ->
                        annotatedString.getStringAnnotations(tag = "URL", start = offset, end = offset)
                            .firstOrNull()?.let { annotation ->
                                try {
                                    // The link opens through ACTION_VIEW in whatever app handles
                                    // the URI.
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item))
                                    )
                                } catch (e: Exception) {
                                    // Any failure to start the activity, such as no app handling
                                    // the link, ends in a short message instead of a crash.
                                    Toast.makeText(context, "无法打开链接", Toast.LENGTH_SHORT).show()
                                }
                            }
                    }
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = buttonInactiveBg,
                        contentColor = buttonInactiveFg,
                        disabledContainerColor = buttonInactiveBg,
                        disabledContentColor = buttonInactiveFg
                    )
                ) { Text("返回") }

                Spacer(modifier = Modifier.width(16.dp))

                // In code mode the button uses canLoginEmail. In password mode it only requires
                // not loading and an accepted agreement, and empty fields are left to the view
                // model.
                Button(
                    onClick = onLoginClick,
                    modifier = Modifier.weight(1f),
                    enabled = if (mode == LoginMode.EMAIL) canLoginEmail else !uiState.loading && checkboxChecked.value,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = Color.Black
                    )
                ) {
                    Text(text = if (uiState.loading) "请稍候…" else "登录")
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label names the mode the user would switch to, and the tap toggles between
                // the two modes.
                Text(
                    text = if (mode == LoginMode.PASSWORD) "邮箱/手机登录" else "密码登录",
                    color = accent,
                    modifier = Modifier.noRippleClick {
                        mode = if (mode == LoginMode.PASSWORD) {
                            LoginMode.EMAIL
                        } else {
                            LoginMode.PASSWORD
                        }
                    },
                )

                Text(
                    text = "忘记密码？",
                    color = accent,
                    textAlign = TextAlign.End,
                    modifier = Modifier.noRippleClick(onForgotPassword),
                )
            }
        }

        // The measured height of this column feeds iconBarHeightDp, which pads the form above it.
        // Converting through the current density turns pixels into dp.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .onSizeChanged { s ->
                    iconBarHeightDp = with(dens) { s.height.toDp() }
                },
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Row(
                    modifier = Modifier.wrapContentWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "其他登录方式：",
                        color = textSecondary,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.width(2.dp))

                    // The checks run in order: ignore taps while loading, require the agreement,
                    // then validate BuildConfig.QQ_APP_ID. The ID must be non-blank and all
                    // digits, so "12a" fails. An empty string passes the digit test, so only the
                    // blank check stops it. After validation the QQ claim is taken.
                    CompactIconClick(
                        size = 36.dp,
                        onClick = {
                            if (uiState.loading) return@CompactIconClick
                            if (!checkboxChecked.value) {
                                Toast.makeText(context, "请先阅读并同意《用户协议》和《隐私政策》", Toast.LENGTH_SHORT).show()
                                return@CompactIconClick
                            }

                            val appId = BuildConfig.QQ_APP_ID
                            if (appId.isBlank() || !appId.all { it.isDigit() }) {
                                Toast.makeText(
                                    context,
                                    "QQ_APP_ID 未配置，请检查 BuildConfig.QQ_APP_ID",
                                    Toast.LENGTH_SHORT
                                ).show()
                                return@CompactIconClick
                            }

                            if (!vm.tryBeginQqAuth()) {
                                // A false return means an attempt already holds the claim, so no
                                // second launch happens.
                                Toast.makeText(context, "QQ 授权进行中…", Toast.LENGTH_SHORT).show()
                                return@CompactIconClick
                            }

                            try {
                                // If the launch throws, the claim is released at once, because no
                                // activity result will arrive to release it.
                                qqLauncher.launch(
                                    QqAuthActivity.newIntent(context, appId)
                                )
                            } catch (e: Throwable) {
                                // This call does the same job as the release in the launcher
                                // callback, for the case where no result will ever arrive.
                                vm.endQqAuth()
                                Toast.makeText(context, "拉起 QQ 授权失败，请重试", Toast.LENGTH_SHORT).show()
                            }
                        },
                    ) { QQLogo(modifier = Modifier.size(44.dp), contentDescription = "QQ") }

                    Spacer(modifier = Modifier.width(2.dp))

                    // The same loading and agreement checks apply as for QQ. Here the claim is
                    // released on a false return from startAuth, and otherwise by the
                    // WechatAuthBus collector above.
                    CompactIconClick(
                        size = 36.dp,
                        onClick = {
                            if (uiState.loading) return@CompactIconClick
                            if (!checkboxChecked.value) {
                                Toast.makeText(context, "请先阅读并同意《用户协议》和《隐私政策》", Toast.LENGTH_SHORT).show()
                                return@CompactIconClick
                            }
                            if (!vm.tryBeginWechatAuth()) {
                                // This appears when tryBeginWechatAuth refuses because a WeChat
                                // attempt is already running.
                                Toast.makeText(context, "微信授权进行中…", Toast.LENGTH_SHORT).show()
                                return@CompactIconClick
                            }
                            WechatAuthBus.clearReplay()
                            val ok = WechatAuthManager.startAuth(context)
                            if (!ok) {
                                // No bus event will follow a failed start, so the claim is
                                // released here.
                                vm.endWechatAuth()
                                Toast.makeText(context, "未安装微信或拉起失败", Toast.LENGTH_SHORT).show()
                            }
                            // 结果经 WechatAuthBus 投递，由上面的 LaunchedEffect 收集并完成登录
                        },
                    ) { WechatLogo(modifier = Modifier.size(44.dp), contentDescription = "微信登录") }
                }
            }

            // The last argument adds bottomSpacing to the 12dp base.
            BottomInsetsSpacer(false, 12.dp, 12.dp + bottomSpacing)
        }
    }
}

/** —— 内部辅助 —— */

@Composable
private fun CompactIconClick(
    onClick: () -> Unit,
    size: Dp = 30.dp,
    content: @Composable () -> Unit
) {
    // The Box fixes the tap target to the given size, default 30dp, and centres its content. The
    // click uses noRippleClick, so no ripple is drawn.
    Box(
        modifier = Modifier
            .size(size)
            .noRippleClick(onClick),
        contentAlignment = Alignment.Center
    ) { content() }
}
