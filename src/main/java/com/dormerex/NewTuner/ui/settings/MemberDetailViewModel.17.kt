/*
 * Turns failed network calls into user-facing Chinese messages for a member-detail screen, and
 * declares holders for success, failure and forced-logout outcomes. mapThrowableToUserMessage
 * sorts exceptions by type. For HTTP errors it reads the error body and passes it, with the status
 * code, to mapServerErrorToUserMessage. That method tries the server "code" field, then an error
 * code, then the description, message and raw body text, and falls back to a message chosen by
 * HTTP status.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import retrofit2.HttpException

class MemberDetailViewModel(application: Application) : AndroidViewModel(application) {

    private val ui: StateFlow<MemberUiState> = _ui

    private fun mapServerErrorToUserMessage(httpCode: Int, bodyText: String?): String {
        // Trimmed body, or empty when null; only the keyword checks near the end use it.
        val body = bodyText?.trim().orEmpty()
        val obj = parseObjOrNull(bodyText)

        // org.json's optString gives an empty string for missing keys, so takeIf turns blank into
        // null and the when below falls through.
        val serverCode = obj?.optString("code")?.takeIf { it.isNotBlank() }
        val serverMsgRaw = obj?.optString("message")?.takeIf { it.isNotBlank() }
        // If sanitizing yields null, the unsanitized message is kept.
        val serverMsg = sanitizeServerMessage(serverMsgRaw) ?: serverMsgRaw

        // Exact, case-sensitive match; several synonym codes share one message, and a null or
        // unknown code continues to the checks below.
        when (serverCode) {
            "INVALID_VERIFICATION_CODE" -> return "验证码错误，请重新输入"
            "CODE_NOT_MATCH" -> return "验证码错误，请重新输入"
            "CODE_EXPIRED" -> return "验证码已过期，请重新获取"
            "VERIFICATION_CODE_EXPIRED" -> return "验证码已过期，请重新获取"
            "RATE_LIMIT" -> return "操作太频繁，请稍后再试"
            "TOO_MANY_REQUESTS" -> return "操作太频繁，请稍后再试"
            "NO_AUTH" -> return "登录已过期，请重新登录"
            "MISSING_ACCESS_TOKEN" -> return "登录已过期，请重新登录"
            "UNAUTHORIZED" -> return "登录已过期，请重新登录"

            "MISSING_APP_ID" -> return "应用配置异常，请更新到最新版本或重装后重试"
            "INVALID_APP_ID" -> return "应用配置异常，请更新到最新版本或重装后重试"

            "MISSING_DEVICE_ID" -> return "设备信息缺失，请重启 App 后重试"

            "REQUIRE_SKEW_OK" -> return "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"
            "TIME_SKEW_DETECTED" -> return "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"
            "CLOCK_SKEW" -> return "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"
        }

        // Nested "raw" fields take precedence over top-level ones
        val raw = obj?.optJSONObject("raw")
        // Blank values are skipped, so raw {"error":""} with a top-level
        // "error":"captcha_required" still resolves to captcha_required.
        val errCode = raw?.optString("error")?.takeIf { it.isNotBlank() }
            ?: raw?.optString("error_code")?.takeIf { it.isNotBlank() }
            ?: obj?.optString("error")?.takeIf { it.isNotBlank() }
            ?: obj?.optString("error_code")?.takeIf { it.isNotBlank() }

        val errDescRaw = raw?.optString("error_description")?.takeIf { it.isNotBlank() }
            ?: raw?.optString("error_desc")?.takeIf { it.isNotBlank() }
            ?: obj?.optString("error_description")?.takeIf { it.isNotBlank() }
            ?: obj?.optString("error_desc")?.takeIf { it.isNotBlank() }

        val errDesc = sanitizeServerMessage(errDescRaw) ?: errDescRaw

        when (errCode) {
            "captcha_required" -> return "失败次数过多，请稍后再试"
            "invalid_verification_code" -> return "验证码错误，请重新输入"
            "invalid_username_or_password" -> return "账号或密码错误"
            "unimplemented" -> return "当前服务暂不可用，请稍后再试"
        }

        // Precedence is description, then message, then body; the helper may give a friendlier
        // text, otherwise the description or message is shown as is.
        if (!errDesc.isNullOrBlank()) {
            val mapped = mapInvalidArgumentToUserMessage(errDesc)
            return mapped ?: errDesc
        }
        if (!serverMsg.isNullOrBlank()) {
            val mapped = mapInvalidArgumentToUserMessage(serverMsg)
            return mapped ?: serverMsg
        }
        if (body.isNotBlank()) {
            val mapped = mapInvalidArgumentToUserMessage(body)
            if (mapped != null) return mapped

            val lower = body.lowercase()
            // The Chinese keyword is checked on the original body, since lowercasing does not
            // affect it.
            if (lower.contains("appid") && (lower.contains("missing") || body.contains("缺少"))) {
                return "应用配置异常，请更新到最新版本或重装后重试"
            }
            // Because "skew" alone is tested, any body containing it in any case gets the clock
            // message.
            if (lower.contains("requireskewok") || lower.contains("time_skew") || lower.contains("clock skew") || lower.contains("skew")) {
                return "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"
            }
        }

        // Reached when nothing matched, including an empty or unparseable body.
        return defaultMsgByHttp(httpCode)
    }

    private fun mapThrowableToUserMessage(t: Throwable): String {
        // The four network exceptions are IOException subclasses, so they must come before the
        // generic IOException branch or they would never match.
        return when (t) {
            is HttpException -> {
                // A failure while reading the body becomes null, so the message is still chosen
                // from the status code.
                val body = try {
                    t.response()?.errorBody()?.string()
                } catch (_: Throwable) {
                    null
                }
                mapServerErrorToUserMessage(t.code(), body)
            }

            is UnknownHostException -> "网络不可用，请检查网络连接"
            is SocketTimeoutException -> "网络连接超时，请稍后重试"
            is ConnectException -> "无法连接到服务器，请检查网络后重试"
            is SSLHandshakeException -> "网络环境异常，请切换网络后重试"
            is IOException -> "网络异常，请稍后重试"

            else -> "操作失败，请稍后重试"
        }
    }

    /**
     * Success carries the UI state, Failure a message, and ForceLogout a reason.
     */
    data class Success(val ui: MemberUiState)

    data class Failure(val error: String)

    data class ForceLogout(val reason: String)

    private class ForceLogoutEx(msg: String) : RuntimeException(msg)
}
