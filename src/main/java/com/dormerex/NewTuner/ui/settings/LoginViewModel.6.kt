/*
 * Turns login failures and account identifiers into short user-facing Chinese text for the login
 * screen's view model. mapServerErrorToUserMessage parses the error body with parseObjOrNull and
 * returns the first match from a fixed order: a known "code", a known "error", then the error
 * description, then the message, then keyword checks on the raw body, and finally
 * defaultMsgByHttp. maskIdentifierForLog shortens user names, phone numbers and emails before they
 * are logged. appVersionName reads the installed version name and falls back to "0.0.0".
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.logging.AppLog
import org.json.JSONObject

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    private fun appVersionName(): String {
        // A null or blank versionName, or any failure in the package lookup, yields "0.0.0";
        // failures are also logged under "L-META-VER".
        return runCatching {
            val ctx = getApplication<Application>()
            val pkg = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            pkg.versionName.orEmpty().ifBlank { "0.0.0" }
        }.getOrElse { e ->
            AppLog.w("LoginVM", "L-META-VER", e, key = "meta:ver", minIntervalMs = 60_000L)
            "0.0.0"
        }
    }

    /** 脱敏显示用户名/手机号/邮箱 */
    private fun maskIdentifierForLog(raw: String?): String {
        // Null input and whitespace-only input both become "<empty>".
        val v = raw?.trim().orEmpty()
        if (v.isBlank()) return "<empty>"
        if (v.contains('@')) {
            val at = v.indexOf('@')
            if (at <= 1) return "<email>"
            return "${v[0]}***" + v.substring(at)
        }
        // "+1234567" gives "+123***67".
        if (v.startsWith("+") && v.length > 6) {
            return v.take(4) + "***" + v.takeLast(2)
        }
        // "abcdefg" gives "abc***fg"; plain values of one to five characters become just "***".
        if (v.length >= 6) {
            return v.take(3) + "***" + v.takeLast(2)
        }
        return "***"
    }

    /** 安全 JSON 解析工具 */
    private fun parseObjOrNull(text: String?): JSONObject? {
        val s = text
        if (s.isNullOrBlank()) return null
        // Malformed JSON gives null instead of throwing, so a non-JSON body is handled the same
        // way as an absent one.
        return runCatching { JSONObject(s) }.getOrNull()
    }

    /**
     * Unlisted statuses fall to the generic text with the number filled in; 418, for example,
     * gives "请求失败（HTTP 418）".
     */
    private fun defaultMsgByHttp(code: Int): String = when (code) {
        400 -> "请求参数有误，请检查输入后重试"
        401 -> "登录已过期，请重新登录"
        403 -> "无权限或已被限制登录"
        404 -> "服务不存在或接口地址错误"
        409 -> "请求冲突，请稍后重试"
        429 -> "操作太频繁，请稍后再试"
        500, 502, 503, 504 -> "服务器开小差了，请稍后再试"
        501 -> "服务器暂不支持该登录方式"
        else -> "请求失败（HTTP $code）"
    }

    private fun mapServerErrorToUserMessage(httpCode: Int, bodyText: String?): String {
        // Keeps the trimmed original body for the keyword checks near the end, even when it is not
        // JSON.
        val raw = bodyText?.trim().orEmpty()

        val obj = parseObjOrNull(bodyText)

        val code = obj?.optString("code")?.takeIf { it.isNotBlank() }
        val messageRaw = obj?.optString("message")?.takeIf { it.isNotBlank() }
        // If sanitizeServerMessage returns null, the unsanitized message is used.
        val messageUser = sanitizeServerMessage(messageRaw) ?: messageRaw

        val rawObj = obj?.optJSONObject("raw")
        val localErrRaw = rawObj?.optString("error")?.takeIf { it.isNotBlank() }
        // An "error" inside the nested "raw" object takes precedence over a top-level "error".
        val localErr = localErrRaw ?: obj?.optString("error")?.takeIf { it.isNotBlank() }
        val descRaw = when {
            rawObj != null && rawObj.optString("error_description").isNotBlank() ->
                rawObj.optString("error_description")
            obj?.optString("error_description")?.isNotBlank() == true ->
                obj.optString("error_description")
            else -> null
        }
        val descUser = sanitizeServerMessage(descRaw) ?: descRaw

        fun mapPrivate(codeVal: String?): String? = when (codeVal) {
            "INVALID_APP_ID" ->
                "配置错误：appId 非法，请更新 App 或联系管理员"
            "MISSING_TICKET_OR_ACCESS_TOKEN" ->
                "QQ 授权信息缺失，请重新点 QQ 登录"
            "MISSING_TICKET_OR_CODE" ->
                "微信授权信息缺失，请重新点微信登录"
            "MISSING_APP_ID" ->
                "配置错误：缺少 appId，请更新 App 或联系管理员"
            "QQ_NOT_BOUND" ->
                "该 QQ 未绑定账号，请先登录账号绑定 QQ"
            "WECHAT_NOT_BOUND" ->
                "该微信未绑定账号，请先登录账号绑定微信"
            "TIME_SKEW_DETECTED" ->
                "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"
            "QQ_LOGIN_FAILED" ->
                messageUser ?: "QQ 登录失败，请稍后重试"
            "WECHAT_LOGIN_FAILED" ->
                messageUser ?: "微信登录失败，请稍后重试"
            "TOO_MANY_DEVICES" ->
                messageUser ?: "登录设备已达上限，请先在其他设备退出后再试"
            else -> null
        }

        // A recognized code beats every other field; unrecognized codes give null, and the error,
        // description and message chain runs next.
        mapPrivate(code)?.let { return it }

        when (localErr) {
            "unimplemented" ->
                return "管理员未开启该登录方式，请使用验证码登录或联系管理员"
            "invalid_status" ->
                return "账号状态异常，暂时无法登录"
            "password_not_set" ->
                return "该账号未设置密码，请使用验证码登录"
            "captcha_required" ->
                return "失败次数过多，请稍后再试或改用验证码登录"
            "invalid_verification_code" ->
                return "验证码错误，请重新输入"
            "invalid_username_or_password" ->
                return "用户名或密码错误"
            "invalid_argument" -> {
                // Unsanitized text is preferred here, and the raw body is the last resort.
                val desc = descRaw ?: messageRaw ?: descUser ?: messageUser ?: raw
                mapInvalidArgumentToUserMessage(desc)?.let { return it }
                return "请求参数有误，请检查后重试"
            }
        }

        // If mapInvalidArgumentToUserMessage gives null, the description itself is shown.
        if (!descUser.isNullOrBlank()) {
            mapInvalidArgumentToUserMessage(descUser)?.let { return it }
            return descUser
        }

        if (!messageUser.isNullOrBlank()) {
            mapInvalidArgumentToUserMessage(messageUser)?.let { return it }
            return messageUser
        }

        if (raw.isNotBlank()) {
            // Lowercasing makes the English keyword checks case-insensitive; "缺少" is matched
            // against raw directly.
            val s = raw.lowercase()
            if (s.contains("appid") && (s.contains("missing") || raw.contains("缺少"))) {
                return "配置错误：缺少 appId"
            }
            // Any body containing "skew" matches, for example "clock skew too large".
            if (s.contains("requireskewok") || s.contains("time_skew") || s.contains("skew")) {
                return "设备时间不正确，请开启自动时间后重试"
            }
            if (s.contains("invalid_verification_code") ||
                (s.contains("verification") && s.contains("code") && (s.contains("invalid") || s.contains("wrong"))) ||
                (s.contains("invalid_argument") && s.contains("verification") && s.contains("code"))
            ) {
                return "验证码错误，请重新输入"
            }
        }

        // This is reached when nothing above matched; an empty body with status 503 gives the
        // server-busy text.
        return defaultMsgByHttp(httpCode)
    }

}
