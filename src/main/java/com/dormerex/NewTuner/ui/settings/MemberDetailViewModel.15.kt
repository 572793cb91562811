/*
 * Confirms a pending phone-number rebind on the IO dispatcher and returns null on success or a
 * user-facing message on failure. It first checks the clock-lead bootstrap and the stored access
 * token, then verifies the entered code and submits the new number to the cloud member service. On
 * success it merges the phone into the local profile, attempts a profile refresh, updates the
 * masked phone in UI state, clears both pending fields and flags the member for refresh. Both
 * pending fields must be set by an earlier step in this class before calling.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.EditUserBasicReq
import com.dormerex.NewTuner.data.remote.VerifyReq
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.utils.toCloudbasePhoneNumber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Phone-number rebind confirmation: verifies the code, updates the member record and reports the outcome.
// Members used here but declared elsewhere in this class:
//   private val _ui: MutableStateFlow<MemberUiState>
//   fun getTokenStore(): TokenStore
//   fun getProfileStore(): ProfileStore
//   suspend fun forceLogoutWithBackup(reason: String)
//   fun isNetworkUnreachable(t: Throwable): Boolean
//   fun isAuth401or403(t: Throwable): Boolean
//   fun maskPhone(p: String): String
//   suspend fun maybeBootstrapByClockLead(): String?
//   suspend fun setMemberNeedsRefresh(need: Boolean)
//   private fun mapServerErrorToUserMessage(httpCode: Int, bodyText: String?): String
//   fun mapThrowableToUserMessage(t: Throwable): String
class MemberDetailViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the new number in E.164 form; it is cleared only after a successful rebind, so a
     * failed attempt can be retried with another code.
     */
    private var pendingPhoneE164: String? = null
    /**
     * Verification id paired with the entered code; if either pending field is null, confirmation
     * stops before any network call.
     */
    private var pendingPhoneVerificationId: String? = null

    suspend fun confirmPhoneRebind(codeRaw: String): String? = withContext(Dispatchers.IO) {
        val tag = "MemberDetailVM"
        val ctx = getApplication<Application>()
        val deviceId = DeviceId.get(ctx)
        // Trimming keeps stray whitespace from the input out of the verification request.
        val code = codeRaw.trim()
        AppLog.i(tag) { "md_vm_phone_confirm_begin" }

        // ✅ Clock-lead：检测返回错误信息时，强制退出登录并返回该信息
        run {
            // A non-null result means the session can't continue, so logout runs before returning
            // and no request uses the stale token.
            val bootstrapErr = maybeBootstrapByClockLead()
            if (bootstrapErr != null) {
                forceLogoutWithBackup(bootstrapErr)
                return@withContext bootstrapErr
            }
        }

        // A failing token read is treated like a missing token and leads to forced logout.
        val toks = runCatching { getTokenStore().read() }.getOrNull()
        val accessToken = toks?.accessToken
        if (accessToken.isNullOrBlank()) {
            val m = "未登录或登录已失效"
            forceLogoutWithBackup(m)
            return@withContext m
        }

        // Checked after the token, so an invalid session forces logout even when no code was
        // requested.
        val verificationId = pendingPhoneVerificationId
            ?: return@withContext "请先获取验证码"
        val phoneE164 = pendingPhoneE164
            ?: return@withContext "请先输入新手机号"

        try {
            val member = CloudBaseService.member
            // The verify result is not inspected, so only a thrown exception stops the edit that
            // follows.
            member.verify(
                VerifyReq(verification_id = verificationId, verification_code = code),
                deviceId = deviceId
            )

            val resp = member.editUserBasic(
                body = EditUserBasicReq(
                    phone = toCloudbasePhoneNumber(phoneE164),
                ),
                deviceId = deviceId,
                authorization = "Bearer $accessToken",
            )
            // 401/403 ends the session; any other failure keeps it and builds the message from the
            // status code and error body.
            if (!resp.isSuccessful) {
                val code = resp.code()
                if (code == 401 || code == 403) {
                    AppLog.w(tag) { "md_vm_phone_confirm_auth_fail" }
                    forceLogoutWithBackup("修改手机号认证失败")
                    return@withContext "认证失败，请重新登录"
                }
                AppLog.w(tag) { "md_vm_phone_confirm_http_fail" }
                val bodyText = resp.errorBody()?.string()
                return@withContext mapServerErrorToUserMessage(code, bodyText)
            }

            // The local profile changes only after the server has accepted the new number.
            getProfileStore().mergeMember(
                phone = phoneE164
            )

            // ✅ 改绑成功后同步云端 profile，失败不影响结果
            runCatching {
                member.refreshUser("Bearer $accessToken", deviceId = deviceId, body = emptyMap())
            }

            _ui.value = _ui.value.copy(
                phoneMask = maskPhone(phoneE164),
            )

            pendingPhoneE164 = null
            pendingPhoneVerificationId = null
            // A failure here is swallowed so it can't turn a completed rebind into an error.
            runCatching { setMemberNeedsRefresh(true) }
            AppLog.i(tag) { "md_vm_phone_confirm_ok" }
            null
        } catch (t: Throwable) {
            // Network errors are checked first, so an offline failure never logs the user out.
            if (isNetworkUnreachable(t)) {
                AppLog.w(tag, t) { "md_vm_phone_confirm_fail" }
                return@withContext mapThrowableToUserMessage(t)
            }
            // 典型：401/403 或 认证失败，直接退出登录
            if (isAuth401or403(t)) {
                AppLog.w(tag, t) { "md_vm_phone_confirm_auth_fail_2" }
                forceLogoutWithBackup("修改手机号认证失败")
                return@withContext "认证失败，请重新登录"
            }
            AppLog.w(tag, t) { "md_vm_phone_confirm_fail" }
            return@withContext mapThrowableToUserMessage(t)
        }
    }
}
