/*
 * Resets a forgotten password in two calls: verify trades the id and trimmed code for a
 * verification token, then resetPassword sends that token with the new password and the email or
 * phone number. The ui state shows loading during the calls and sets success only after both
 * return. Failures become toasts and logs; cancellation is rethrown.
 */
package com.dormerex.NewTuner.ui.settings

import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.VerifyReq
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.toCloudbasePhoneNumber
import retrofit2.HttpException
import kotlin.coroutines.cancellation.CancellationException

// 统一入口：先 verify 拿 verification_token，再按联系方式类型重置密码
internal suspend fun ForgotPasswordViewModel.submitResetUnifiedBody(
    parsed: ContactId,
    vId: String,
    code: String,
    newPassword: String
) {
    // Only this one-letter contact type goes into the log extras, not the address or number
    // itself.
    val tp = when(parsed){
        is ContactId.Email -> "e"
        is ContactId.Phone -> "p"
    }
    AppLog.log(
        level = AppLog.Level.DEBUG,
        tag = "ForgotPwdVM",
        seed = null,
        opts = AppLog.Opts(
            key = "fp.a3.in",
            extras = mapOf("tp" to tp)
        )
    ) { "fp.a3/in" }
    try {
        // Both catch branches set loading back to false; a rethrown cancellation skips that reset.
        ui.value = ui.value.copy(loading = true, error = null)
        // ① verify：提交 verification_id 与去除首尾空白的验证码
        val v = CloudBaseService.member.verify(
            VerifyReq(verification_id = vId, verification_code = code.trim()),
            deviceId
        )

        // ② reset：email / phone_number 分别按 body 传；verification_token 来自 verify
        val body: Map<String, String> = buildMap {
            // Exactly one contact key is put, chosen by subtype.
            when (parsed) {
                is ContactId.Email -> put("email", parsed.value)
                is ContactId.Phone -> put("phone_number", toCloudbasePhoneNumber(parsed.e164))
            }
            put("new_password", newPassword)
            // If verify throws, this map is never built and resetPassword is never called.
            put("verification_token", v.verification_token)
        }

        CloudBaseService.member.resetPassword(body, deviceId)

        ui.value = ui.value.copy(loading = false, error = null, success = true)
        AppLog.log(
            level = AppLog.Level.INFO,
            tag = "ForgotPwdVM",
            seed = null,
        opts = AppLog.Opts()
        ) { "fp.a3/ok" }
    } catch (e: HttpException) {
        // The error body may be absent or unreadable, so msg falls back to null.
        val msg = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
        toast(mapServerErrorToUserMessage(e.code(), msg))
        // error stays null because the message is shown by toast instead.
        ui.value = ui.value.copy(loading = false, error = null)
        AppLog.log(
            level = AppLog.Level.ERROR,
            tag = "ForgotPwdVM",
            seed = null,
        opts = AppLog.Opts(
                key = "fp.a3.err",
                throwable = e
            )
        ) { "fp.a3/err" }
    } catch (t: Throwable) {
        // Cancellation must keep propagating rather than being turned into a toast.
        if (t is CancellationException) throw t
        toast(mapThrowableToUserMessage(t))
        ui.value = ui.value.copy(loading = false, error = null)
        AppLog.log(
            level = AppLog.Level.ERROR,
            tag = "ForgotPwdVM",
            seed = null,
        opts = AppLog.Opts(
                key = "fp.a3.err",
                throwable = t
            )
        ) { "fp.a3/err" }
    }
}
