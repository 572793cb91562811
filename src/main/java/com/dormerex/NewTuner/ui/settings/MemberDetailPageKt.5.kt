/*
 * Renders the WeChat and QQ binding rows, the security action rows and two dialog buttons of the
 * member detail settings screen, and holds the click handlers behind them. Each binding row
 * derives its status text from MemberUiState, and its handler branches on the nullable bound flag:
 * bound raises a status-request flag, unbound starts an authorization through the view model, and
 * null triggers a refresh. The pending flags are MutableState objects passed in by the caller;
 * they are set before an auth attempt and rolled back when launching fails. The confirm and
 * re-authorize buttons launch coroutines so that suspend helpers can run from a click.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.dormerex.NewTuner.ui.auth.qq.QqAuthActivity
import com.dormerex.NewTuner.ui.wechat.WechatAuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.WechatRow(
    uiState: MemberUiState,
    onClick: (() -> Unit)?
) {
    // Loading takes precedence over the bound flag, so a stale true or false is hidden as "-"
    // while a status request runs; a null flag also shows "-".
    val value = when {
        uiState.wechatStatusLoading -> "-"
        uiState.wechatBound == true -> "已绑定"
        uiState.wechatBound == false -> "未绑定"
        else -> "-"
    }
    // The row is always enabled and clickable, so whether it reacts is decided only by whether
    // onClick is null, which BindingRow controls.
    ValueRow(
        icon = { Icon(imageVector = Icons.Filled.QrCode2, contentDescription = null, tint = Purple80) },
        title = "微信",
        value = value,
        enabled = true,
        onClick = onClick,
        clickable = true
    )
}

@Composable
private fun ColumnScope.QqRow(
    uiState: MemberUiState,
    onClick: (() -> Unit)?
) {
    // Same precedence as the WeChat row: loading first, then true or false, with null falling
    // through to "-".
    val value = when {
        uiState.qqStatusLoading -> "-"
        uiState.qqBound == true -> "已绑定"
        uiState.qqBound == false -> "未绑定"
        else -> "-"
    }
    ValueRow(
        icon = { Icon(imageVector = Icons.Filled.Chat, contentDescription = null, tint = Purple80) },
        title = "QQ",
        value = value,
        enabled = true,
        onClick = onClick,
        clickable = true
    )
}

private fun onWechatRowClick(
    context: Context,
    model: MemberDetailViewModel,
    uiState: State<MemberUiState>,
    wechatStatusRequestPending: MutableState<Boolean>,
    wechatBindCallbackPending: MutableState<Boolean>
) {
    // The bound flag is read when the click happens, not when the row was composed, because
    // uiState is passed as State.
    when (uiState.value.wechatBound) {
        true -> {
            // The only effect of a click on a bound row is raising this flag; whatever observes it
            // decides what follows.
            wechatStatusRequestPending.value = true
        }

        false -> {
            // If an auth is already in progress, the callback-pending flag is still raised. This
            // keeps the WeChat row disabled through BindingRow's canClickWechat until the running
            // flow finishes.
            if (!model.tryBeginWechatAuthForBind()) {
                wechatBindCallbackPending.value = true
                Toast.makeText(context, "微信授权进行中…", Toast.LENGTH_SHORT).show()
                return
            }
            // Both flags are set before startAuth is called, so the row is already locked when the
            // external app takes over.
            wechatBindCallbackPending.value = true
            model.setWechatAuthInFlight(true)
            val started = WechatAuthManager.startAuth(context)
            // When the WeChat app cannot be launched, each earlier step is undone: the flag is
            // cleared, the in-flight state is reset, and the bind attempt is closed through the
            // cancel-or-error path, so the next click can begin again.
            if (!started) {
                wechatBindCallbackPending.value = false
                model.setWechatAuthInFlight(false)
                model.consumeWechatBindAuthCancelOrError()
                Toast.makeText(context, "无法拉起微信授权，请确认已安装微信", Toast.LENGTH_SHORT).show()
            }
        }

        null -> {
            Toast.makeText(context, "正在获取微信绑定状态…", Toast.LENGTH_SHORT).show()
            // Passing true asks for a fresh status; the row then shows "-" while
            // wechatStatusLoading is set.
            model.refreshWechatBindStatus(true)
        }
    }
}

private fun onQqRowClick(
    context: Context,
    model: MemberDetailViewModel,
    qqAuthLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    uiState: State<MemberUiState>,
    qqStatusRequestPending: MutableState<Boolean>,
    qqBindCallbackPending: MutableState<Boolean>
) {
    when (uiState.value.qqBound) {
        true -> {
            qqStatusRequestPending.value = true
        }

        false -> {
            // Trimming lets a padded server value such as " 101 " pass as "101", while null, "" or
            // "10a" fall back to the built-in id.
            val fromServer = uiState.value.qqAppId?.trim()
            // An empty trimmed value fails this test, so the built-in app id is used instead.
            val serverAppIdValid = fromServer?.let { it.isNotEmpty() && it.all { c -> c.isDigit() } } == true
            // Fall back to the built-in app id when the server value is missing or not numeric
            val appId = when {
                serverAppIdValid && fromServer != null -> fromServer
                else -> "0000000000"
            }
            // This final check covers whichever id was chosen and stops before any auth state is
            // touched, so nothing needs rolling back.
            if (appId.isBlank() || appId.any { !it.isDigit() }) {
                Toast.makeText(context, "QQ AppID 配置异常，请检查 BuildConfig/服务端 app_id", Toast.LENGTH_SHORT)
                    .show()
                return
            }
            // As with WeChat, a refused begin still raises qqBindCallbackPending. Unlike WeChat,
            // canClickQq does not read that flag.
            if (!model.tryBeginQqAuthForBind()) {
                qqBindCallbackPending.value = true
                Toast.makeText(context, "QQ 授权进行中…", Toast.LENGTH_SHORT).show()
                return
            }
            qqBindCallbackPending.value = true
            model.setQqAuthInFlight(true)
            // The launcher is wrapped because launch can throw. On failure the rollback calls
            // endQqAuthForBind rather than a cancel-or-error hook.
            runCatching {
                qqAuthLauncher.launch(QqAuthActivity.newIntent(context, appId))
            }.onFailure {
                qqBindCallbackPending.value = false
                model.setQqAuthInFlight(false)
                model.endQqAuthForBind()
                Toast.makeText(context, "拉起 QQ 授权失败，请重试", Toast.LENGTH_SHORT).show()
            }
        }

        null -> {
            Toast.makeText(context, "正在获取 QQ 绑定状态…", Toast.LENGTH_SHORT).show()
            model.refreshQqBindStatus(true)
        }
    }
}

@Composable
private fun ColumnScope.BindingRow(
    uiState: State<MemberUiState>,
    model: MemberDetailViewModel,
    context: Context,
    qqAuthLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    wechatStatusRequestPending: MutableState<Boolean>,
    wechatBindCallbackPending: MutableState<Boolean>,
    qqStatusRequestPending: MutableState<Boolean>,
    qqBindCallbackPending: MutableState<Boolean>
) {
    // WeChat clicks are blocked during status loading, during an operation, and while a bind
    // callback is awaited.
    val canClickWechat = !uiState.value.wechatStatusLoading &&
        !uiState.value.wechatOpLoading &&
        !wechatBindCallbackPending.value
    // Remembering the lambda keyed on the State holder keeps the same instance across
    // recompositions, since it reads uiState.value only when invoked; a null lambda is what
    // disables the row.
    val onWechatClick = if (canClickWechat) remember(
        uiState,
        model,
        context
    ) {
        {
            onWechatRowClick(
                context = context,
                model = model,
                uiState = uiState,
                wechatStatusRequestPending = wechatStatusRequestPending,
                wechatBindCallbackPending = wechatBindCallbackPending
            )
        }
    } else null
    WechatRow(uiState = uiState.value, onClick = onWechatClick)
    ThinDivider()
    // QQ clicks are blocked only by status loading and an ongoing operation, not by
    // qqBindCallbackPending.
    val canClickQq = !uiState.value.qqStatusLoading && !uiState.value.qqOpLoading
    val onQqClick = if (canClickQq) remember(
        uiState,
        context,
        model,
        qqAuthLauncher
    ) {
        {
            onQqRowClick(
                context = context,
                model = model,
                qqAuthLauncher = qqAuthLauncher,
                uiState = uiState,
                qqStatusRequestPending = qqStatusRequestPending,
                qqBindCallbackPending = qqBindCallbackPending
            )
        }
    } else null
    QqRow(uiState = uiState.value, onClick = onQqClick)
}

@Composable
private fun ColumnScope.SecurityActionRows(
    onDeviceLogin: () -> Unit,
    onChangePassword: () -> Unit,
    onDeleteAccount: () -> Unit,
    tint: Color
) {
    NavRow(
        icon = { Icon(Icons.Filled.Devices, contentDescription = null, tint = tint) },
        label = "设备登录",
        onClick = onDeviceLogin,
        enabled = true
    )
    ThinDivider()
    NavRow(
        icon = { Icon(Icons.Filled.Lock, contentDescription = null, tint = tint) },
        label = "修改密码",
        onClick = onChangePassword,
        enabled = true
    )
    ThinDivider()
    // Only the delete action is wrapped in a remembered lambda keyed on onDeleteAccount; the other
    // two callbacks are passed as given.
    NavRow(
        icon = { Icon(Icons.Filled.Delete, contentDescription = null, tint = tint) },
        label = "删除账户",
        onClick = remember(onDeleteAccount) { { onDeleteAccount() } },
        enabled = true
    )
}

@Composable
private fun ConfirmActionButton(
    model: MemberDetailViewModel,
    context: Context,
    coroutineScope: CoroutineScope,
    closeDialogAndResetFields: () -> Unit,
    actionLoading: MutableState<Boolean>,
    currentAction: MutableState<ConfirmAction?>
) {
    // The button stays disabled while actionLoading is true, which keeps a second confirm from
    // starting while one is running.
    TextButton(
        enabled = !actionLoading.value,
        onClick = remember(model, context, coroutineScope, closeDialogAndResetFields) {
            {
                // The MutableState holders themselves are passed, not their values, so
                // runConfirmAction sees the current action and loading state when it runs.
                launchConfirmAction(
                    context = context,
                    closeDialogAndResetFields = closeDialogAndResetFields,
                    coroutineScope = coroutineScope,
                    model = model,
                    actionLoading = actionLoading,
                    currentAction = currentAction
                )
            }
        }
    ) { Text("确定") }
}

private fun launchConfirmAction(
    context: Context,
    closeDialogAndResetFields: () -> Unit,
    coroutineScope: CoroutineScope,
    model: MemberDetailViewModel,
    actionLoading: MutableState<Boolean>,
    currentAction: MutableState<ConfirmAction?>
) {
    // The click only launches the coroutine and returns at once; the suspend work, toasts and
    // dialog closing happen inside runConfirmAction.
    coroutineScope.launch {
        runConfirmAction(
            tag = "MemberDetailPage",
            currentAction = currentAction,
            actionLoading = actionLoading,
            model = model,
            showMessage = { message ->
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            },
            closeDialogAndResetFields = closeDialogAndResetFields
        )
    }
}

@Composable
private fun QqAuthButton(
    model: MemberDetailViewModel,
    context: Context,
    coroutineScope: CoroutineScope,
    qqStatusRequestPending: MutableState<Boolean>,
    uiState: State<MemberUiState>
) {
    // Disabled while qqOpLoading is set, so a QQ operation already in progress blocks
    // re-authorization.
    TextButton(
        enabled = !uiState.value.qqOpLoading,
        onClick = remember(coroutineScope, model, context) {
            {
                launchQqAuth(
                    coroutineScope = coroutineScope,
                    model = model,
                    context = context,
                    qqStatusRequestPending = qqStatusRequestPending
                )
            }
        }
    ) { Text("重新授权") }
}

private fun launchQqAuth(
    coroutineScope: CoroutineScope,
    model: MemberDetailViewModel,
    context: Context,
    qqStatusRequestPending: MutableState<Boolean>
) {
    // markQqBindPending copies the boolean that runQqAuth reports into qqStatusRequestPending; the
    // flag is set on true and cleared on false.
    coroutineScope.launch {
        runQqAuth(
            model = model,
            showMessage = { message ->
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            },
            markQqBindPending = { bound ->
                qqStatusRequestPending.value = bound
            }
        )
    }
}
