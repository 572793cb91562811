/*
 * Renders the account page for a signed-in member: a header with the avatar and membership text,
 * then rows for nickname, subscription, email and phone binding, WeChat and QQ binding, security
 * links and logout. Data comes from a MemberDetailViewModel held by the hosting activity, whose ui
 * flow supplies the text and the bound flags, and from an avatar path read from the preferences
 * DataStore. LaunchedEffect blocks collect one-shot flows from the ViewModel and from
 * WechatAuthBus, and turn them into navigation callbacks, toasts and clipboard writes. Each dialog
 * keeps its input, error and busy flags in local Compose state and calls suspend ViewModel methods
 * from the page's coroutine scope, so that work is cancelled when the page leaves composition. On
 * entry the page clears the re-login flag, waits for the enter animation to finish and only then
 * asks the ViewModel to refresh.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.common.BottomInsetsSpacer
import com.dormerex.NewTuner.ui.common.consumeVerticalSystemInsets
import com.dormerex.NewTuner.ui.theme.ButtonInactiveBg
import com.dormerex.NewTuner.ui.theme.Danger
import com.dormerex.NewTuner.ui.theme.LocalAccentColor
import com.dormerex.NewTuner.ui.theme.PageBg
import com.dormerex.NewTuner.ui.theme.TextPrimary
import com.dormerex.NewTuner.ui.theme.TextSecondary
import com.dormerex.NewTuner.ui.theme.cardBg
import com.dormerex.NewTuner.ui.theme.textSecondary
import com.dormerex.NewTuner.ui.utils.noRippleClick
import com.dormerex.NewTuner.ui.wechat.WechatAuthBus
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Log tag for this page; the messages logged under it are fixed event keys and carry no account
 * data.
 */
private const val TAG = "MemberDetailPage"

/**
 * Navigation belongs to the caller: the page itself leaves only through onBackToSettings (on back
 * and after logout) and onRequireReLogin (when the ViewModel emits an event). accentOverride
 * replaces the theme accent on links and buttons. bottomContentPadding is added to the bottom
 * value of the closing spacer. When backEnabled is false, back presses go to whatever handler the
 * host has registered.
 */
@Composable
fun MemberDetailPage(
    accentOverride: Color? = null,
    bottomContentPadding: Dp = 0.dp,
    onBackToSettings: () -> Unit,
    onOpenAvatar: () -> Unit,
    onOpenChangePassword: () -> Unit,
    onOpenDeleteAccount: () -> Unit,
    onOpenDeviceLogin: () -> Unit,
    backEnabled: Boolean = true,
    prefsDataStore: DataStore<Preferences>,
    onRequireReLogin: () -> Unit,
    onOpenSubscription: () -> Unit
) {
    // A null override falls back to the accent provided through LocalAccentColor.
    val accent = accentOverride ?: LocalAccentColor.current
    // The composition's context is captured here and reused by the toasts, the clipboard and every
    // ViewModel call that takes a Context.
    val ctx = LocalContext.current
    // The ViewModel comes from the activity's store rather than from the nearest navigation entry,
    // so the same instance, with its event flows and in-flight auth state, outlives this page and
    // is shared with any other screen that asks the activity for this type.
    val activity = ctx.findActivity() as ComponentActivity
    val memberDetailViewModel: MemberDetailViewModel = viewModel(viewModelStoreOwner = activity)

    // BackHandler is only added to the composition when backEnabled is true; toggling the flag
    // adds or removes it on recomposition.
    if (backEnabled) {
        BackHandler(enabled = true) { onBackToSettings() }
    }

    // The avatar_path preference is re-read on every DataStore emission. Until the first emission
    // arrives the value is null, so the placeholder icon can show briefly even when a path is
    // stored.
    val avatarPath by prefsDataStore.data
        .map { prefs -> prefs[stringPreferencesKey("avatar_path")] }
        .collectAsStateWithLifecycle(initialValue = null)

    // Only an existing .webp file is shown as the avatar.
    val avatarFile = remember(avatarPath) {
        // Examples: null or "  " gives null; an existing "/data/a.WEBP" gives the File, because
        // the extension check ignores case; an existing "/data/a.png" gives null. Because remember
        // is keyed on avatarPath, the file is checked only when the path changes.
        avatarPath?.takeIf { it.isNotBlank() }
            ?.let { File(it) }
            ?.takeIf { it.exists() && it.extension.equals("webp", ignoreCase = true) }
    }

    LaunchedEffect(Unit) {
        // Runs once each time the page enters composition. Any pending WeChat bind state lives in
        // the ViewModel; this call only gives the ViewModel a chance to continue it.
        memberDetailViewModel.resumePendingWechatBind()
    }

    // Re-login one-shot event.
    LaunchedEffect(Unit) {
        // The event payload is ignored, so any emission calls onRequireReLogin. The handler does
        // not suspend, so collectLatest behaves like a plain collect here.
        memberDetailViewModel.events.collectLatest {
            onRequireReLogin()
        }
    }

    // Social module one-shot side effects (toast / clipboard)
    LaunchedEffect(Unit) {
        // Each of the five SocialUiEvent branches handled here shows a short toast. Only the copy
        // branch also touches the clipboard.
        memberDetailViewModel.socialEvents.collectLatest { ev ->
            when (ev) {
                is MemberDetailViewModel.SocialUiEvent.CopyWechatName -> {
                    // The clip is written under the label nickname before the toast reports the
                    // copied text.
                    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("nickname", ev.text))
                    Toast.makeText(ctx, "已复制 · 昵称 ${ev.text}", Toast.LENGTH_SHORT).show()
                }

                is MemberDetailViewModel.SocialUiEvent.BindSuccess ->
                    Toast.makeText(ctx, "绑定成功", Toast.LENGTH_SHORT).show()
                is MemberDetailViewModel.SocialUiEvent.BindFailed ->
                    Toast.makeText(ctx, ev.message, Toast.LENGTH_SHORT).show()
                is MemberDetailViewModel.SocialUiEvent.WechatJumpFailed ->
                    Toast.makeText(ctx, "跳转微信失败", Toast.LENGTH_SHORT).show()
                is MemberDetailViewModel.SocialUiEvent.WechatCanceled ->
                    Toast.makeText(ctx, "已取消微信授权", Toast.LENGTH_SHORT).show()
            }
        }
    }

    LaunchedEffect(Unit) {
        // Only a fixed key is logged. clearReloginFlag(true) runs before the wait, so the flag is
        // already cleared when refreshAfterEnter is called.
        AppLog.i(TAG) { "md_ui_enter" }
        memberDetailViewModel.clearReloginFlag(true)
        // Let two frames pass and the enter animation settle before refreshing.
        withFrameNanos { }
        withFrameNanos { }
        // The total wait is two frame callbacks (about 33 ms at 60 Hz) plus ENTER_ANIM_SETTLE_MS
        // (350 ms), so the refresh starts roughly 380 ms after entry. If the page leaves
        // composition sooner, the effect is cancelled and no refresh is made.
        delay(ENTER_ANIM_SETTLE_MS)
        memberDetailViewModel.refreshAfterEnter()
    }

    // Collection pauses while the lifecycle is below STARTED; the last collected value keeps
    // driving the layout.
    val uiState by memberDetailViewModel.ui.collectAsStateWithLifecycle()

    // Keyed on the error value, so the warning is logged once for each distinct error rather than
    // on every recomposition. The error itself is never written to the log.
    LaunchedEffect(uiState.error) {
        if (uiState.error != null) {
            AppLog.w(TAG) { "md_ui_state_err" }
        }
    }
    // Dialog saves, code sends, countdown loops and result handling all run in this scope, so they
    // are cancelled when MemberDetailPage leaves composition.
    val scope = rememberCoroutineScope()

    // These flags use plain remember, so an activity recreation closes any open dialog and clears
    // the busy states.
    var showLogoutDialog by remember { mutableStateOf(false) }
    var loggingOut by remember { mutableStateOf(false) }
    var showWechatUnbindDialog by remember { mutableStateOf(false) }
    // Both in-flight flags start from the ViewModel, so a page that re-enters composition while an
    // authorization is still pending keeps its bind button disabled. After that, only this page
    // changes the local values.
    var wechatAuthInFlight by remember { mutableStateOf(memberDetailViewModel.isWechatAuthInFlight()) }
    var qqAuthInFlight by remember { mutableStateOf(memberDetailViewModel.isQqAuthInFlight()) }
    var showQqUnbindDialog by remember { mutableStateOf(false) }

    // The flag is cleared for every result, a cancelled one included, before the ViewModel
    // interprets the result in the page scope.
    val qqLoginLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        qqAuthInFlight = false
        scope.launch {
            memberDetailViewModel.handleQqLoginResult(ctx, result)
        }
    }

    LaunchedEffect(Unit) {
        // Every WechatAuthBus event, of any kind, re-enables the bind button before the ViewModel
        // handles it.
        WechatAuthBus.events.collectLatest { evt ->
            wechatAuthInFlight = false
            memberDetailViewModel.handleWechatAuthEvent(ctx, evt)
        }
    }

    // The padding comes before verticalScroll, so it stays fixed around the scrolling content
    // instead of scrolling with it. The dialogs declared in this body open in their own windows
    // and do not take part in the scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg)
            .consumeVerticalSystemInsets()
            .padding(start = 16.dp, top = 10.dp, end = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        /* ---------- Header ---------- */
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .padding(start = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 92 dp circle clips both the image and the placeholder. A tap anywhere in it
            // calls onOpenAvatar, with no ripple.
            Box(
                modifier = Modifier
                    .size(92.dp)
                    .clip(CircleShape)
                    .noRippleClick(onClick = {
                        onOpenAvatar()
                    }),
                contentAlignment = Alignment.Center
            ) {
                if (avatarFile != null) {
                    // Crop fills the circle and trims the longer side of a non-square image.
                    AsyncImage(
                        model = avatarFile,
                        contentDescription = "Avatar",
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // The fallback icon is marked decorative, with a null content description.
                    Icon(
                        imageVector = Icons.Filled.AccountCircle,
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        tint = TextSecondary
                    )
                }
            }

            // A fixed 24 dp gap separates the avatar from the text column; the text column takes
            // the rest of the row's width through weight.
            Spacer(modifier = Modifier.width(24.dp))

            Column(modifier = Modifier.weight(1f)) {
                // Each of these lines is single-line, clipped and scrollable on its own, so a long
                // name, ID or date can be swiped into view instead of being wrapped or cut with an
                // ellipsis.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = uiState.displayName,
                        color = TextPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                        maxLines = 1
                    )
                }
                Spacer(Modifier.height(2.dp))
                // subId is shown exactly as the ui state holds it; this call adds only the "ID: "
                // prefix.
                Text(
                    text = "ID: ${uiState.subId}",
                    color = TextSecondary,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                )

                Spacer(Modifier.height(4.dp))
                Text(
                    text = uiState.memberType,
                    color = TextSecondary,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = uiState.expireDateText,
                    color = TextSecondary,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                )
            }
        }

        // This dialog state sits inside the Column. The dialogs that read it appear further down
        // in the same body.
        var showNicknameDialog by remember { mutableStateOf(false) }
        // The value is reset whenever the ViewModel's nickname changes. The placeholder "-" maps
        // to an empty field: a nickname of "-" gives "", and "Tom" gives "Tom".
        var nicknameInput by remember(uiState.nickname) {
            mutableStateOf(uiState.nickname.takeUnless { it == "-" } ?: "")
        }
        var nicknameError by remember { mutableStateOf<String?>(null) }
        var nicknameSaving by remember { mutableStateOf(false) }

        var showPhoneDialog by remember { mutableStateOf(false) }
        // The phone and email blocks follow the same pattern: input and error, code and error, a
        // busy flag for the send and another for the submit, and after these, the token, target,
        // notice and countdown of the last send.
        var phoneInput by remember { mutableStateOf("") }
        var phoneError by remember { mutableStateOf<String?>(null) }
        var phoneCode by remember { mutableStateOf("") }
        var phoneCodeError by remember { mutableStateOf<String?>(null) }
        var phoneSendingCode by remember { mutableStateOf(false) }
        var phoneSubmitting by remember { mutableStateOf(false) }

        var showEmailDialog by remember { mutableStateOf(false) }
        var emailInput by remember { mutableStateOf("") }
        var emailError by remember { mutableStateOf<String?>(null) }
        var emailCodeSent by remember { mutableStateOf(false) }
        var emailSendError by remember { mutableStateOf<String?>(null) }
        var emailCode by remember { mutableStateOf("") }
        var emailCodeError by remember { mutableStateOf<String?>(null) }
        var emailSendingCode by remember { mutableStateOf(false) }
        var emailSubmitting by remember { mutableStateOf(false) }
        // Only the two countdowns use rememberSaveable. After a configuration change the resend
        // lock survives, while inputs, tokens and dialog visibility start over.
        var emailCountdown by rememberSaveable { mutableStateOf(0) }
        var emailCodeToken by remember { mutableStateOf("") }
        var emailCodeTarget by remember { mutableStateOf("") }
        var emailSendNotice by remember { mutableStateOf<String?>(null) }

        var phoneCountdown by rememberSaveable { mutableStateOf(0) }
        var phoneCodeToken by remember { mutableStateOf("") }
        var phoneCodeTarget by remember { mutableStateOf("") }
        var phoneSendNotice by remember { mutableStateOf<String?>(null) }
        var phoneCodeSent by remember { mutableStateOf(false) }
        var phoneSendError by remember { mutableStateOf<String?>(null) }

        // A countdown restored after recreation keeps ticking down from its saved value.
        LaunchedEffect(Unit) {
            // Example: restored at 42, the loop ticks down 41, 40, … 0 about once a second and
            // then ends. Restored at 0, it exits at once.
            while (emailCountdown > 0) {
                delay(1_000L)
                emailCountdown -= 1
            }
        }
        LaunchedEffect(Unit) {
            while (phoneCountdown > 0) {
                delay(1_000L)
                phoneCountdown -= 1
            }
        }

        SectionHeader("会员信息")
        CardBlock {
            // Opening refills the field from the current nickname and clears the old error, so an
            // earlier cancelled edit is thrown away.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .noRippleClick(onClick = {
                        nicknameInput = uiState.nickname.takeUnless { it == "-" } ?: ""
                        nicknameError = null
                        showNicknameDialog = true
                    })
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("昵称", color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text(uiState.nickname, color = TextSecondary, fontSize = 14.sp)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .noRippleClick(onClick = { onOpenSubscription() })
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("会员订阅", color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text("查看", color = accent, fontSize = 14.sp)
            }
            // Opening clears the input, code, errors, notice and token but leaves emailCountdown
            // as it is, so a resend lock started earlier still applies to the reopened dialog.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .noRippleClick(onClick = {
                        emailInput = ""
                        emailError = null
                        emailCodeSent = false
                        emailSendError = null
                        emailCodeToken = ""
                        emailSendNotice = null
                        emailCode = ""
                        emailCodeError = null
                        showEmailDialog = true
                    })
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("绑定邮箱", color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text("设置", color = accent, fontSize = 14.sp)
            }
            // The same reset for phone; phoneCountdown is left alone for the same reason.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .noRippleClick(onClick = {
                        phoneInput = ""
                        phoneError = null
                        phoneCode = ""
                        phoneCodeError = null
                        phoneCodeSent = false
                        phoneSendError = null
                        phoneSendNotice = null
                        phoneCodeToken = ""
                        showPhoneDialog = true
                    })
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("绑定手机号", color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text("设置", color = accent, fontSize = 14.sp)
            }
        }

        if (showNicknameDialog) {
            // Back, a tap outside and cancel are all ignored while a save is running, so the
            // dialog is still open when the result comes back.
            AlertDialog(
                onDismissRequest = {
                    if (!nicknameSaving) {
                        showNicknameDialog = false
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = !nicknameSaving,
                        onClick = {
                            val name = nicknameInput.trim()
                            if (name.isEmpty()) {
                                // Input is trimmed first. "   " is rejected as empty. " Tom " with
                                // the current nickname "Tom" closes the dialog without a request.
                                // Anything else is saved.
                                nicknameError = "昵称不能为空"
                            } else if (name == uiState.nickname) {
                                showNicknameDialog = false
                            } else {
                                // Set before the launch, so the buttons and dismissal are locked
                                // for the whole request.
                                nicknameSaving = true
                                scope.launch {
                                    // asResult turns the update into a Result. Success closes the
                                    // dialog and shows a toast; failure puts the exception message
                                    // under the field and keeps the dialog open. A failure whose
                                    // message is null leaves no visible error. nicknameSaving is
                                    // cleared after either outcome.
                                    memberDetailViewModel.updateNickname(name).asResult()
                                        .onSuccess {
                                            showNicknameDialog = false
                                            Toast.makeText(ctx, "已保存", Toast.LENGTH_SHORT).show()
                                        }
                                        .onFailure { e -> nicknameError = e.message }
                                    nicknameSaving = false
                                }
                            }
                        }
                    ) { Text("保存") }
                },
                dismissButton = {
                    TextButton(
                        onClick = { showNicknameDialog = false },
                        enabled = !nicknameSaving
                    ) { Text("取消") }
                },
                title = { Text("修改昵称") },
                text = {
                    Column {
                        // Typing clears the error, so the red state goes away as soon as the text
                        // is edited.
                        OutlinedTextField(
                            value = nicknameInput,
                            onValueChange = {
                                nicknameInput = it
                                nicknameError = null
                            },
                            singleLine = true,
                            isError = nicknameError != null,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = accent,
                                cursorColor = accent
                            )
                        )
                        // The error text and its 4 dp spacer appear only while nicknameError is
                        // non-null.
                        nicknameError?.let { err ->
                            Spacer(Modifier.height(4.dp))
                            Text(err, color = Danger, fontSize = 12.sp)
                        }
                    }
                }
            )
        }

        if (showPhoneDialog) {
            // Dismissal and cancel are blocked while a code is being sent or the bind is being
            // submitted. Confirm is blocked only while submitting.
            AlertDialog(
                onDismissRequest = {
                    if (!phoneSendingCode && !phoneSubmitting) {
                        showPhoneDialog = false
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = !phoneSubmitting,
                        onClick = {
                            val phone = phoneInput.trim()
                            val code = phoneCode.trim()
                            phoneError = if (phone.isEmpty()) "请输入手机号" else null
                            phoneCodeError = if (code.isEmpty()) "请输入验证码" else null
                            if (phoneError == null && phoneCodeError == null) {
                                // Both fields are checked in one pass, so both errors can show
                                // together. Example: an empty phone with code "1234" sets only the
                                // phone error and sends nothing.
                                phoneSubmitting = true
                                scope.launch {
                                    // bindPhone already returns a Result. Any failure message goes
                                    // under the code field, whichever step failed.
                                    memberDetailViewModel.bindPhone(phone, code)
                                        .onSuccess {
                                            showPhoneDialog = false
                                            Toast.makeText(ctx, "绑定成功", Toast.LENGTH_SHORT).show()
                                        }
                                        .onFailure { e -> phoneCodeError = e.message }
                                    phoneSubmitting = false
                                }
                            }
                        }
                    ) { Text("确定") }
                },
                dismissButton = {
                    TextButton(
                        onClick = { showPhoneDialog = false },
                        enabled = !phoneSendingCode && !phoneSubmitting
                    ) { Text("取消") }
                },
                title = { Text("绑定手机号") },
                text = {
                    Column {
                        // The number field is disabled while a code request runs, so the number
                        // cannot change under a pending send.
                        OutlinedTextField(
                            value = phoneInput,
                            onValueChange = {
                                phoneInput = it
                                phoneError = null
                            },
                            label = { Text("手机号") },
                            singleLine = true,
                            enabled = !phoneSendingCode,
                            isError = phoneError != null
                        )
                        // Validation errors for the number show directly under its field.
                        phoneError?.let { Text(it, color = Danger, fontSize = 12.sp) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = phoneCode,
                                onValueChange = {
                                    phoneCode = it
                                    phoneCodeError = null
                                },
                                label = { Text("验证码") },
                                singleLine = true,
                                isError = phoneCodeError != null,
                                modifier = Modifier.weight(1f)
                            )
                            // Enabled only when no send is running and the countdown is at 0.
                            // Because any countdown loop runs only while phoneCountdown is above
                            // 0, this gate also stops a second loop from starting while one is
                            // still counting.
                            TextButton(
                                enabled = !phoneSendingCode && phoneCountdown == 0,
                                onClick = {
                                    val phone = phoneInput.trim()
                                    if (phone.isEmpty()) {
                                        phoneError = "请输入手机号"
                                    } else {
                                        // The old notice and send error are cleared together with
                                        // phoneCodeSent, so after the request the messages
                                        // describe this send only.
                                        phoneSendingCode = true
                                        phoneSendError = null
                                        phoneCodeSent = false
                                        phoneSendNotice = null
                                        scope.launch {
                                            // On success, the returned token, the number it was
                                            // sent to and the sent notice are stored. On failure,
                                            // only the message is stored, in phoneSendError.
                                            memberDetailViewModel.sendPhoneCode(ctx, phone)
                                                .onSuccess { token ->
                                                    phoneCodeToken = token
                                                    phoneCodeTarget = phone
                                                    phoneCodeSent = true
                                                    phoneSendNotice = "验证码已发送"
                                                }
                                                .onFailure { e -> phoneSendError = e.message }
                                            phoneSendingCode = false
                                            // phoneCodeSent is cleared before each send, so the
                                            // countdown starts only when this send succeeded.
                                            // The loop runs in the
                                            // page scope, so it keeps counting after the dialog
                                            // closes and stops only when the page leaves
                                            // composition. With codeResendSeconds = 60 the label
                                            // runs 60s, 59s … 1s and the button enables again
                                            // after about 60 s.
                                            if (phoneCodeSent) {
                                                phoneCountdown = memberDetailViewModel.codeResendSeconds
                                                while (phoneCountdown > 0) {
                                                    delay(1_000L)
                                                    phoneCountdown -= 1
                                                }
                                            }
                                        }
                                    }
                                }
                            ) {
                                // Shows the remaining seconds, for example "42s", while counting,
                                // and the request-code label at 0.
                                Text(
                                    if (phoneCountdown > 0) "${phoneCountdown}s" else "获取验证码",
                                    color = accent
                                )
                            }
                        }
                        // Messages stack in this order: the code or bind error, the send error,
                        // then the neutral sent notice in secondary colour.
                        phoneCodeError?.let { Text(it, color = Danger, fontSize = 12.sp) }
                        phoneSendError?.let { Text(it, color = Danger, fontSize = 12.sp) }
                        phoneSendNotice?.let { Text(it, color = TextSecondary, fontSize = 12.sp) }
                    }
                }
            )
        }

        if (showEmailDialog) {
            // The flow matches the phone dialog, with the same dismissal rule: blocked while
            // sending or submitting.
            AlertDialog(
                onDismissRequest = {
                    if (!emailSendingCode && !emailSubmitting) {
                        showEmailDialog = false
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = !emailSubmitting,
                        onClick = {
                            val email = emailInput.trim()
                            val code = emailCode.trim()
                            emailError = if (email.isEmpty()) "请输入邮箱" else null
                            emailCodeError = if (code.isEmpty()) "请输入验证码" else null
                            if (emailError == null && emailCodeError == null) {
                                // Unlike the phone flow, submit first clears any earlier send
                                // error, so only the bind result is shown afterwards.
                                emailSendError = null
                                emailSubmitting = true
                                scope.launch {
                                    // A bind failure is reported under the code field, as in the
                                    // phone flow, and the dialog stays open.
                                    memberDetailViewModel.bindEmail(email, code)
                                        .onSuccess {
                                            showEmailDialog = false
                                            Toast.makeText(ctx, "绑定成功", Toast.LENGTH_SHORT).show()
                                        }
                                        .onFailure { e -> emailCodeError = e.message }
                                    emailSubmitting = false
                                }
                            }
                        }
                    ) { Text("确定") }
                },
                dismissButton = {
                    TextButton(
                        onClick = { showEmailDialog = false },
                        enabled = !emailSendingCode && !emailSubmitting
                    ) { Text("取消") }
                },
                title = { Text("绑定邮箱") },
                text = {
                    Column {
                        // Disabled while a send is running, so the address cannot change
                        // mid-request.
                        OutlinedTextField(
                            value = emailInput,
                            onValueChange = {
                                emailInput = it
                                emailError = null
                            },
                            label = { Text("邮箱") },
                            singleLine = true,
                            enabled = !emailSendingCode,
                            isError = emailError != null
                        )
                        emailError?.let { Text(it, color = Danger, fontSize = 12.sp) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = emailCode,
                                onValueChange = {
                                    emailCode = it
                                    emailCodeError = null
                                },
                                label = { Text("验证码") },
                                singleLine = true,
                                isError = emailCodeError != null,
                                modifier = Modifier.weight(1f)
                            )
                            // The same gate as the phone button: no send in flight and the
                            // countdown at 0.
                            TextButton(
                                enabled = !emailSendingCode && emailCountdown == 0,
                                onClick = {
                                    val email = emailInput.trim()
                                    if (email.isEmpty()) {
                                        emailError = "请输入邮箱"
                                    } else {
                                        emailSendingCode = true
                                        emailSendError = null
                                        emailCodeSent = false
                                        emailSendNotice = null
                                        scope.launch {
                                            // On success, the token, the address it was sent to
                                            // and the notice are kept; on failure, the message
                                            // goes to emailSendError. Either way emailSendingCode
                                            // is cleared before the countdown decision.
                                            memberDetailViewModel.sendEmailCode(ctx, email)
                                                .onSuccess { token ->
                                                    emailCodeToken = token
                                                    emailCodeTarget = email
                                                    emailCodeSent = true
                                                    emailSendNotice = "验证码已发送"
                                                }
                                                .onFailure { e -> emailSendError = e.message }
                                            emailSendingCode = false
                                            // emailCodeSent is cleared before each send, so the
                                            // countdown starts only when this send succeeded.
                                            // The loop lives in the page scope and keeps counting
                                            // while the dialog is closed, so a reopened dialog
                                            // shows the remaining seconds.
                                            if (emailCodeSent) {
                                                emailCountdown = memberDetailViewModel.codeResendSeconds
                                                while (emailCountdown > 0) {
                                                    delay(1_000L)
                                                    emailCountdown -= 1
                                                }
                                            }
                                        }
                                    }
                                }
                            ) {
                                // Label logic matches the phone button: the remaining seconds
                                // while counting, the request label at 0.
                                Text(
                                    if (emailCountdown > 0) "${emailCountdown}s" else "获取验证码",
                                    color = accent
                                )
                            }
                        }
                        // Error and notice lines stack in the same order as in the phone dialog.
                        emailCodeError?.let { Text(it, color = Danger, fontSize = 12.sp) }
                        emailSendError?.let { Text(it, color = Danger, fontSize = 12.sp) }
                        emailSendNotice?.let { Text(it, color = TextSecondary, fontSize = 12.sp) }
                    }
                }
            )
        }

        SectionHeader("社交账号")
        CardBlock {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("微信", color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // wechatBound is nullable and only true shows unbind, so both false and an unknown
                // null state offer bind.
                if (uiState.wechatBound == true) {
                    // Unbind is gated by the ViewModel's wechatOpLoading, while bind below is
                    // gated by the local in-flight flag.
                    TextButton(
                        enabled = !uiState.wechatOpLoading,
                        onClick = { showWechatUnbindDialog = true }
                    ) { Text("解除绑定", color = accent) }
                } else {
                    // The flag is raised before startWechatBind, so a second tap cannot start
                    // another authorization. It is lowered only when a WechatAuthBus event
                    // arrives.
                    TextButton(
                        enabled = !wechatAuthInFlight,
                        onClick = {
                            wechatAuthInFlight = true
                            memberDetailViewModel.startWechatBind(ctx)
                        }
                    ) { Text("绑定", color = accent) }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("QQ", color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // The same rule as WeChat: only a true qqBound shows unbind.
                if (uiState.qqBound == true) {
                    TextButton(
                        enabled = !uiState.qqOpLoading,
                        onClick = { showQqUnbindDialog = true }
                    ) { Text("解除绑定", color = accent) }
                } else {
                    // The intent comes from buildQqLoginIntent. Its result comes back through
                    // qqLoginLauncher, which lowers qqAuthInFlight.
                    TextButton(
                        enabled = !qqAuthInFlight,
                        onClick = {
                            qqAuthInFlight = true
                            qqLoginLauncher.launch(memberDetailViewModel.buildQqLoginIntent(ctx))
                        }
                    ) { Text("绑定", color = accent) }
                }
            }
        }

        SectionHeader("安全")
        CardBlock {
            // The three security rows only hand off to caller navigation and change no state here.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .noRippleClick(onClick = { onOpenDeviceLogin() })
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("登录设备", color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text("›", color = accent, fontSize = 18.sp)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .noRippleClick(onClick = { onOpenChangePassword() })
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("修改密码", color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text("›", color = accent, fontSize = 18.sp)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .noRippleClick(onClick = { onOpenDeleteAccount() })
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("注销账号", color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text("›", color = accent, fontSize = 18.sp)
            }
        }

        Spacer(Modifier.height(12.dp))
        // The button only opens the confirmation dialog; logout itself starts from the dialog. It
        // stays disabled while a logout is running.
        Button(
            onClick = { showLogoutDialog = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loggingOut,
            colors = ButtonDefaults.buttonColors(
                containerColor = ButtonInactiveBg,
                contentColor = Danger
            ),
            contentPadding = ButtonDefaults.ContentPadding
        ) {
            Text("退出登录")
        }
        // The caller's bottomContentPadding is added to the 12 dp passed as the spacer's last
        // argument.
        BottomInsetsSpacer(false, 12.dp, 12.dp + bottomContentPadding)
    }

    // The logout and unbind dialogs are declared after the scrolling Column, at the top level of
    // the page.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!loggingOut) {
                    showLogoutDialog = false
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !loggingOut,
                    onClick = {
                        loggingOut = true
                        scope.launch {
                            // logout is awaited first. Only after it returns are the flags reset
                            // and the page sent back to settings.
                            memberDetailViewModel.logout(ctx)
                            loggingOut = false
                            showLogoutDialog = false
                            onBackToSettings()
                        }
                    }
                ) { Text("退出", color = Danger) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showLogoutDialog = false },
                    enabled = !loggingOut
                ) { Text("取消") }
            },
            title = { Text("退出登录") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // The explanation stays visible during logout; the progress row is added below
                    // it.
                    Text("退出后将清理本地账号信息。")
                    // The progress row appears only while loggingOut. Dismissal and both buttons
                    // are locked at that time.
                    if (loggingOut) {
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("正在清理…")
                        }
                    }
                }
            }
        )
    }

    if (showQqUnbindDialog) {
        // The busy state here comes from uiState.qqOpLoading rather than from a local flag, so the
        // buttons lock whenever the ViewModel reports a QQ operation.
        AlertDialog(
            onDismissRequest = {
                if (!uiState.qqOpLoading) {
                    showQqUnbindDialog = false
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !uiState.qqOpLoading,
                    onClick = {
                        scope.launch {
                            // The dialog closes only when unbindQq returns true. On false it stays
                            // open, so the user can retry or cancel once qqOpLoading clears.
                            if (memberDetailViewModel.unbindQq(ctx)) {
                                showQqUnbindDialog = false
                            }
                        }
                    }
                ) { Text("解除", color = Danger) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showQqUnbindDialog = false },
                    enabled = !uiState.qqOpLoading
                ) { Text("取消") }
            },
            title = { Text("解除 QQ 绑定") },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // The warning text is fixed; the progress row below it follows qqOpLoading.
                    Text("解除后将无法使用该 QQ 账号快速登录/关联能力。")
                    Spacer(Modifier.height(8.dp))
                    if (uiState.qqOpLoading) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("处理中…")
                        }
                    }
                }
            }
        )
    }

    if (showWechatUnbindDialog) {
        // Mirrors the QQ unbind dialog, with the lock driven by uiState.wechatOpLoading.
        AlertDialog(
            onDismissRequest = {
                if (!uiState.wechatOpLoading) {
                    showWechatUnbindDialog = false
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !uiState.wechatOpLoading,
                    onClick = {
                        scope.launch {
                            // As with QQ, a false result from unbindWechat leaves the dialog open.
                            if (memberDetailViewModel.unbindWechat(ctx)) {
                                showWechatUnbindDialog = false
                            }
                        }
                    }
                ) { Text("解除", color = Danger) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showWechatUnbindDialog = false },
                    enabled = !uiState.wechatOpLoading
                ) { Text("取消") }
            },
            title = { Text("解除微信绑定") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 240.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // The content column is capped at 240 dp and scrolls, so the text and the
                    // progress row stay reachable on small screens.
                    Text("解除后将无法使用该微信账号快速登录/关联能力。")
                    if (uiState.wechatOpLoading) {
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("处理中…")
                        }
                    }
                }
            }
        )
    }
}

/**
 * Extra delay after the two entry frames before refreshAfterEnter. Raising it delays the first
 * refresh by the same amount.
 */
private const val ENTER_ANIM_SETTLE_MS = 350L

/**
 * isFirst drops the top padding to 0. All three calls in this file use the default, so each header
 * has 6 dp above and 6 dp below.
 */
@Composable
private fun SectionHeader(title: String, isFirst: Boolean = false) {
    Text(
        title,
        modifier = Modifier.padding(start = 4.dp, top = if (isFirst) 0.dp else 6.dp, bottom = 6.dp),
        style = MaterialTheme.typography.labelMedium.copy(color = textSecondary,
            fontWeight = FontWeight.Medium)
    )
}

/**
 * A full-width rounded card in cardBg with 10 dp side padding. Its content is laid out as a
 * Column, so rows stack with no added spacing; each row supplies its own vertical padding.
 */
@Composable
private fun CardBlock(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(cardBg)
            .padding(horizontal = 10.dp),
        content = content
    )
}
