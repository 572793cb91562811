/*
 * Logs a member out: it asks the server to log out this device when an access token is stored,
 * then clears local login state through the view model, and always resets the busy and dialog
 * flags.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.logging.AppLog

internal suspend fun performLogout(
    logTag: String,
    vm: MemberDetailViewModel,
    toast: (String) -> Unit,
    back: () -> Unit,
    loggingOut: MutableState<Boolean>,
    ctx: Context,
    showLogoutDialog: MutableState<Boolean>
) {
    loggingOut.value = true
    // Navigate back afterwards unless the local logout succeeded
    var shouldBack = true
    try {
        AppLog.i(logTag) { "md_ui_logout_begin" }
        // Failures are captured, not thrown, so local logout still runs when the server call
        // fails.
        val remoteErr = runCatching {
            val did = DeviceId.get(ctx)
            val access = TokenStore(ctx).read()?.accessToken
            // A missing or blank token skips only the server call.
            if (access.isNullOrBlank()) AppLog.w(logTag) { "md_ui_logout_remote_skip" }
            else {
                CloudBaseService.member.logoutDevice("Bearer $access", did)
                AppLog.i(logTag) { "md_ui_logout_remote_ok" }
            }
        }.exceptionOrNull()
        if (remoteErr != null) AppLog.w(logTag, throwable = remoteErr) { "md_ui_logout_remote_fail" }
        val ok = vm.localLogoutAndEmit("manual_logout", "已退出")
        if (ok) {
            AppLog.i(logTag) { "md_ui_logout_local_ok" }
            shouldBack = false
        } else {
            toast("退出失败：本地登录态未完全清理")
        }
    } catch (t: Throwable) {
        // Reached if local logout throws; shouldBack stays true, so the screen still goes back.
        AppLog.e(logTag, AppLog.Opts(throwable = t)) { "md_ui_logout_fatal" }
        toast("退出失败，请稍后重试")
    } finally {
        // Runs on every exit path, so neither the progress flag nor the dialog stays set.
        loggingOut.value = false
        showLogoutDialog.value = false
        if (shouldBack) back()
    }
}
