/*
 * Runs the first step of rebinding a member's phone number: it validates the input, checks the
 * login token, probes whether the number is taken, then asks the backend for a verification code.
 * A null result means the code was sent; any other result is a message to show the user.
 * Clock-guard hits and authentication failures also force a logout.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.SendCodeReq
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.parseContactId
import com.dormerex.NewTuner.ui.utils.toCloudbasePhoneNumber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MemberDetailViewModel(application: Application) :
    AndroidViewModel(application) {

    // 绑定手机号的 verification_id
    var pendingPhoneVerificationId: String? = null
        private set
    private var pendingPhoneE164: String? = null

    /**
     * 第1步：发送验证码
     */
    suspend fun startPhoneRebind(newPhoneRaw: String): String? = withContext(Dispatchers.IO) {
        val ctx = getApplication<Application>()
        val did = DeviceId.get(ctx)
        val input = newPhoneRaw.trim()
        // Blank input returns early, before any logging or network call.
        if (input.isBlank()) return@withContext "手机号不能为空"
        AppLog.i("MemberDetailVM") { "md_vm_phone_begin" }
        // 时间守卫：返回提示时强制登出
        maybeBootstrapByClockLead()?.let { msg ->
            forceLogoutWithBackup(msg)
            return@withContext msg
        }

        // Only input that parses as a phone contact yields an E.164 number; any other contact kind
        // gets the error message.
        val e164 = (parseContactId(input) as? ContactId.Phone)?.e164
            ?: return@withContext "请填写正确的手机号"

        // A failure to read the token counts as a missing token, so it also forces a logout.
        val token = try { tokenStore.read()?.accessToken } catch (_: Throwable) { null }
        if (token.isNullOrBlank()) {
            forceLogoutWithBackup("未登录或登录已失效")
            return@withContext "未登录或登录已失效"
        }

        // 兜底校验：可用性探测
        try {
            // Errors from this probe are swallowed, so the code is still sent when the probe
            // fails.
            val resp = CloudBaseService.member.checkIfUserExist(
                toCloudbasePhoneNumber(e164),
            )
            if (resp.exist) return@withContext "该手机号已被占用"
        } catch (_: Throwable) { /* ignore */ }

        try {
            val sendResp = CloudBaseService.member.sendVerification(
                SendCodeReq(
                    contactId = toCloudbasePhoneNumber(e164),
                    captcha_ticket = "ANY",
                ),
                did,
            )
            // The pending fields are set only after a successful send, so a failed send leaves
            // earlier values in place.
            pendingPhoneE164 = e164
            pendingPhoneVerificationId = sendResp.verification_id
            AppLog.i("MemberDetailVM") { "md_vm_phone_code_sent" }
            return@withContext null // 下一步输入验证码
        } catch (t: Throwable) {
            // 网络类或非认证错误：仅提示，不强退登录
            if (isNetworkUnreachable(t) || !isAuth401or403(t)) {
                AppLog.w("MemberDetailVM", throwable = t) { "md_vm_phone_send_fail" }
                return@withContext mapThrowableToUserMessage(t)
            }
            // 认证失败
            AppLog.w("MemberDetailVM", throwable = t) { "md_vm_phone_auth_fail" }
            forceLogoutWithBackup("发送验证码认证失败")
            return@withContext "认证失败，请重新登录"
        }
    }

}
