/*
 * Changes the member's nickname on the server and then mirrors it locally. updateNickname runs on
 * the IO dispatcher. It checks the trimmed name and makes sure there is an access token, then
 * calls editUserBasic. On success it updates the profile store, display name, UI state and refresh
 * flag. A bootstrap error, a missing token or a 401/403 response forces a logout, and other
 * failures just return a message.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.EditUserBasicReq
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MemberDetailViewModel(application: Application) : AndroidViewModel(application) {

    /** Returns null on success, otherwise a message to show to the user. */
    suspend fun updateNickname(newNicknameRaw: String): String? = withContext(Dispatchers.IO) {
        val app = getApplication<Application>()
        val deviceId = DeviceId.get(app)
        val newName = newNicknameRaw.trim()
        // The name is trimmed first, so whitespace-only input is rejected before any network call
        // or logout.
        if (newName.isBlank()) return@withContext "昵称不能为空"

        AppLog.i("MemberDetailVM") { "md_vm_nick_begin" }

        // A non-null bootstrap error logs out and ends the call before the token is read.
        val bootErr = maybeBootstrapByClockLead()
        if (bootErr != null) {
            forceLogoutWithBackup(bootErr)
            return@withContext bootErr
        }
        val t = runCatching { tokenStore.read() }.getOrNull()
        if (t?.accessToken.isNullOrBlank()) {
            forceLogoutWithBackup("未登录或登录已失效")
            return@withContext "未登录或登录已失效"
        }

        try {
            val api = CloudBaseService.member
            // The subject falls back from the profile sub to the uid to the token's sub, and stays
            // null if all three are absent.
            val subToUse = profileStore.readNow().identity.sub ?: profileStore.readNow().identity.uid ?: (t?.sub)
            val resp = api.editUserBasic(
                body = EditUserBasicReq(sub = subToUse, nickname = newName),
                deviceId = deviceId,
                authorization = "Bearer ${t!!.accessToken}"
            )
            if (!resp.isSuccessful) {
                val code = resp.code()
                // For other codes such as 500, the error body goes to mapServerErrorToUserMessage
                // and no logout happens.
                if (code == 401 || code == 403) {
                    AppLog.w("MemberDetailVM") { "md_vm_nick_auth_fail" }
                    forceLogoutWithBackup("修改昵称认证失败")
                    return@withContext "认证失败，请重新登录"
                }
                AppLog.w("MemberDetailVM") { "md_vm_nick_http_fail" }
                val errMsg = mapServerErrorToUserMessage(code, resp.errorBody()?.string())
                return@withContext errMsg
            }
            profileStore.mergeMember(nickname = newName)
            persistDisplayName(newName)
            val token = "Bearer ${t.accessToken}"
            // A refresh failure is swallowed, so the call still reports success once the edit
            // succeeded.
            runCatching { CloudBaseService.member.refreshUser(authorization = token, deviceId = deviceId, opHeaders = emptyMap()) }
            _ui.value = _ui.value.copy(nickname = newName, displayName = newName)
            runCatching { setMemberNeedsRefresh(true) }
            AppLog.i("MemberDetailVM") { "md_vm_nick_ok" }
            return@withContext null
        } catch (e: Throwable) {
            // Only auth failures force a logout; everything else is reported as a normal error.
            if (isNetworkUnreachable(e) || !isAuth401or403(e)) {
                AppLog.w("MemberDetailVM", t = e) { "md_vm_nick_net_fail" }
                return@withContext mapThrowableToUserMessage(e)
            }
            AppLog.w("MemberDetailVM", t = e) { "md_vm_nick_auth_fail_2" }
            forceLogoutWithBackup("修改昵称认证失败")
            return@withContext "认证失败，请重新登录"
        }
    }

}
