/*
 * Confirms a change of the member's email address on a background dispatcher. It first runs a
 * bootstrap check and reads the stored access token, then verifies the entered code against the
 * pending verification id and submits the pending email. After the server accepts, it updates the
 * local profile cache, tries a user refresh, updates UI state and clears the pending pair. Auth
 * failures at any stage force a logout, and other failures become a user-facing message.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.auth.ProfileStore
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.EditUserBasicReq
import com.dormerex.NewTuner.data.remote.VerifyReq
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MemberDetailViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Both stores are built from the application context, so they outlive any screen using this
     * model.
     */
    private val app = application
    val tokenStore = TokenStore(app)
    val profileStore = ProfileStore(app)

    // —— 工具：是否网络不可达 —— //
    fun isNetworkUnreachable(t: Throwable?): Boolean =
        t is java.net.UnknownHostException ||
                t is java.net.ConnectException ||
                t is java.net.NoRouteToHostException ||
                t is java.net.SocketTimeoutException ||
                t is java.io.IOException

    /**
     * The verification id and target address form a pair: confirming fails with a prompt while
     * either is null, and both are cleared together only after success.
     */
    private var pendingEmailVerificationId: String? = null
    private var pendingEmail: String? = null

    /** 确认更换邮箱；成功返回 null，否则返回提示文案 */
    suspend fun confirmEmailRebind(codeRaw: String): String? = withContext(Dispatchers.IO) {

        val dev = DeviceId.get(getApplication())
        // Trimming means " 123456 " is sent as "123456".
        val k = codeRaw.trim()

        AppLog.i("MemberDetailVM") { "md_vm_mail_confirm_begin" }

        // A non-null bootstrap result means logout; the same text is returned as the message.
        val bootstrapError = maybeBootstrapByClockLead()
        if (bootstrapError != null) {
            forceLogoutWithBackup(bootstrapError)
            return@withContext bootstrapError
        }

        // A failing token read counts as a missing token and forces logout.
        val accessToken = runCatching { tokenStore.read() }.getOrNull()?.accessToken
        if (accessToken.isNullOrBlank()) {
            forceLogoutWithBackup("未登录或登录已失效")
            return@withContext "未登录或登录已失效"
        }
        // The pending values are checked after login, so an expired session is reported first.
        val verifyId = pendingEmailVerificationId ?: return@withContext "请先获取验证码"
        val newEmail = pendingEmail ?: return@withContext "请先输入新邮箱"

        try {
            // 校验邮箱验证码
            CloudBaseService.member.verify(
                VerifyReq(verification_id = verifyId, verification_code = k),
                device_id = dev
            )

            // 提交修改邮箱
            val resp = CloudBaseService.member.editUserBasic(
                body = EditUserBasicReq(email = newEmail),
                device_id = dev,
                authorization = "Bearer $accessToken"
            )

            // 401 or 403 forces logout; any other code is mapped together with its error body.
            if (!resp.isSuccessful) {
                val code = resp.code()
                if (code == 401 || code == 403) {
                    AppLog.w("MemberDetailVM") { "md_vm_mail_confirm_auth_fail" }
                    forceLogoutWithBackup("修改邮箱认证失败")
                    return@withContext "认证失败，请重新登录"
                }
                AppLog.w("MemberDetailVM") { "md_vm_mail_confirm_http_fail" }
                return@withContext mapServerErrorToUserMessage(code, resp.errorBody()?.string())
            }

            // ✅ 更新本地缓存
            profileStore.mergeMember(email = newEmail)

            // ✅ 刷新用户信息（失败忽略）
            runCatching {
                // A refresh failure is ignored; the email change has already succeeded.
                CloudBaseService.member.refreshUser(
                    authorization = "Bearer $accessToken",
                    deviceId = dev,
                    body = emptyMap()
                )
            }

            // ✅ 更新 UI 状态
            _ui.value = _ui.value.copy(email = newEmail)
            // Clearing means a second confirm needs a fresh code.
            pendingEmail = null
            pendingEmailVerificationId = null

            // ✅ 标记会员信息需要刷新
            runCatching { setMemberNeedsRefresh(true) }

            AppLog.i("MemberDetailVM") { "md_vm_mail_confirm_ok" }
            null
        } catch (e: Throwable) {
            // Network errors and non-auth errors only return a message. For example, a
            // SocketTimeoutException is never treated as an auth failure and does not log the user
            // out.
            if (isNetworkUnreachable(e) || !isAuth401or403(e)) {
                AppLog.w("MemberDetailVM", e) { "md_vm_mail_confirm_fail" }
                return@withContext mapThrowableToUserMessage(e)
            }
            AppLog.w("MemberDetailVM", e) { "md_vm_mail_confirm_auth_fail_2" }
            forceLogoutWithBackup("修改邮箱认证失败")
            "认证失败，请重新登录"
        }
    }

}
