/*
 * Holds the registration screen's Compose state and turns failed requests into Chinese messages
 * for the user. The two reset methods clear the username or email check flags in that state.
 * Server errors flow from the raw body through parseObjOrNull to a code or error key. Known keys
 * map straight to fixed messages, and invalid_argument is refined further by its description text.
 * Otherwise the sanitized description or message is used, with checks for clock-skew and appId
 * wording, and the HTTP status is the last fallback; thrown exceptions get their own mapping.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

class RegisterViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each update assigns a copied RegisterUiState, so observers of this state see a new value
     * rather than a mutated one.
     */
    private var ui: MutableState<RegisterUiState> = mutableStateOf(RegisterUiState())

    /**
     * Also clears any error; copy leaves every other field as it was.
     */
    fun resetUsernameCheck() {
        ui.value = ui.value.copy(error = null, usernameChecking = false, usernameOk = null)
    }

    fun resetIdentifierCheck() {
        ui.value = ui.value.copy(error = null, emailChecking = false, emailOk = null)
    }

    /**
     * Codes outside the table, such as 502, produce the generic text with the number embedded.
     */
    private fun defaultMsgByHttp(statusCode: Int): String {
        return when (statusCode) {
            400 -> "请求参数有误，请检查后再试"
            401 -> "登录状态已失效，请重新登录"
            403 -> "没有权限执行该操作"
            404 -> "服务不存在或已下线"
            429 -> "操作太频繁，请稍后再试"
            500 -> "服务器开小差了，请稍后再试"
            501 -> "服务暂不支持该操作，请升级 App 或稍后再试"
            else -> "请求失败（$statusCode）"
        }
    }

    /**
     * Strip noisy tokens like "%!(EXTRA string=...)" and normalize whitespace.
     * If after cleaning the message is empty (or looks like an HTTP phrase), return null.
     */
    private fun sanitizeServerMessage(raw: String?): String? {
        val s0 = raw?.trim()
        if (s0.isNullOrBlank()) return null

        // Checked before cleaning, so a message like "HTTP 500 Internal" yields null and callers
        // fall back to other text.
        if (s0.startsWith("HTTP", ignoreCase = true)) {
            return null
        }

        // Example: "Bad  input %!(EXTRA string=x)" becomes "Bad input".
        val cleaned = s0
            .replace(Regex("""%!\(EXTRA[^)]*\)"""), "")
            .trim()
            .replace(Regex("""\s+"""), " ")
            .trim()

        return cleaned.takeIf { it.isNotBlank() }
    }

    private fun parseObjOrNull(bodyText: String?): JSONObject? {
        val s = bodyText?.trim()
        if (s.isNullOrBlank()) return null

        // An object body is tried first; a body like [{"code":"x"}] yields its first element, and
        // any other array yields null.
        return runCatching { JSONObject(s) }.getOrNull()
            ?: runCatching {
                val arr = JSONArray(s)
                if (arr.length() > 0 && arr.opt(0) is JSONObject) arr.optJSONObject(0) else null
            }.getOrNull()
    }

    private fun JSONObject.readStr(vararg keys: String): String? {
        for (k in keys) {
            val v = opt(k)
            // Unlike optString, non-String values are skipped instead of converted to text.
            if (v is String && v.isNotBlank()) return v
        }
        return null
    }

    /**
     * Map server error to a user-friendly message.
     * Priority:
     * 1) parse JSON code/error
     * 2) sanitized JSON error_description, else sanitized JSON message
     * 3) fallback by HTTP status code (no bodyText appended)
     */
    private fun mapServerErrorToUserMessage(httpCode: Int, bodyText: String?): String {
        val body = bodyText?.trim().orEmpty()
        val obj = parseObjOrNull(bodyText)

        // optString returns an empty string for missing keys, so takeIf turns absent and blank
        // values into null.
        val jsonCode = obj?.optString("code")?.takeIf { it.isNotBlank() }
        val jsonMsg = obj?.optString("message")?.takeIf { it.isNotBlank() }
        // If sanitizing empties the text or rejects an "HTTP" prefix, the unsanitized message is
        // kept.
        val sanitizedJsonMsg = sanitizeServerMessage(jsonMsg) ?: jsonMsg

        // For both error and error_description, a value nested under "raw" wins over the top-level
        // one.
        val rawObj = obj?.optJSONObject("raw")
        val jsonError = rawObj?.optString("error")?.takeIf { it.isNotBlank() }
            ?: obj?.optString("error")?.takeIf { it.isNotBlank() }

        val jsonErrorDesc = rawObj?.optString("error_description")?.takeIf { it.isNotBlank() }
            ?: obj?.optString("error_description")?.takeIf { it.isNotBlank() }
        val sanitizedErrorDesc = sanitizeServerMessage(jsonErrorDesc) ?: jsonErrorDesc

        // A top-level code takes precedence over error, so
        // {"code":"user_not_found","error":"invalid_argument"} uses user_not_found.
        val key = jsonCode ?: jsonError
        when (key) {
            "invalid_argument" -> {
                // Passes unsanitized text, falling back to the whole trimmed body when neither
                // field exists.
                val raw = jsonErrorDesc ?: jsonMsg ?: body
                val mapped = mapInvalidArgumentToUserMessage(raw)
                if (mapped != null) return mapped
                return "请求参数有误，请检查输入后重试"
            }
            "unimplemented" -> return "当前服务暂未开放该功能，请稍后再试或联系管理员"
            "too_many_requests", "rate_limit_exceeded" -> return "操作太频繁，请稍后再试"
            "user_exists", "user_already_exists" -> return "该邮箱/手机号已注册，请直接登录"
            "username_already_exists" -> return "用户名已被占用，请更换"
            "invalid_username_or_password" -> return "用户名或密码错误"
            "user_not_found" -> return "账号不存在，请先注册"
            "invalid_verification_code", "verification_code_invalid", "verification_code_error" -> return "验证码错误，请重新输入"
            "verification_code_expired", "verification_token_expired" -> return "验证码已过期，请重新获取"
            else -> Unit
        }

        val pick = sanitizedErrorDesc ?: sanitizedJsonMsg
        val lower = pick?.lowercase().orEmpty()

        // The match is case-insensitive via lower; for example, "Request time skew too large" hits
        // the skew branch.
        if (lower.contains("requireskewok") || lower.contains("time skew") || lower.contains("skew")) {
            return "设备时间不正确，请开启自动时间/时区后重试"
        }
        if (lower.contains("appid")) {
            return "配置错误：缺少或非法 appId，请更新 App 或联系管理员"
        }

        if (!pick.isNullOrBlank()) return pick

        // Reached when the body is empty, not JSON, or has no usable text, e.g. code 429 with an
        // empty body.
        return defaultMsgByHttp(httpCode)
    }

    private fun mapInvalidArgumentToUserMessage(msg: String?): String? {
        val s = msg?.trim()
        if (s.isNullOrBlank()) return null
        val lower = s.lowercase()

        // Expiry wording is checked first, so "verification code expired" maps to the expired
        // message, not the wrong-code one.
        if (lower.contains("token expires") || lower.contains("token expired") ||
            lower.contains("verification_token_expired") || lower.contains("expired") ||
            lower.contains("expires") || lower.contains("过期")
        ) {
            return "验证码已过期，请重新获取"
        }

        if (lower.contains("验证码") || (lower.contains("verification") && lower.contains("code"))) {
            if (lower.contains("无效") || lower.contains("错误") || lower.contains("不正确") || lower.contains("invalid")) {
                return "验证码错误，请重新输入"
            }
            return "验证码错误，请重新输入"
        }

        // Field checks run in order, so text mentioning both email and password maps to the email
        // message.
        if (lower.contains("email") || lower.contains("邮箱")) {
            return "邮箱格式不正确，请检查后重试"
        }
        if (lower.contains("phone") || lower.contains("手机号")) {
            return "手机号格式不正确，请检查后重试"
        }
        if (lower.contains("username") || lower.contains("用户名")) {
            return "用户名不合法，请检查后重试"
        }
        if (lower.contains("password") || lower.contains("密码")) {
            return "密码不符合要求，请检查后重试"
        }
        if (lower.contains("appid")) {
            return "配置错误：缺少或非法 appId，请更新 App 或联系管理员"
        }

        // Unmatched text is returned sanitized, or trimmed as-is if sanitizing leaves nothing.
        return sanitizeServerMessage(s) ?: s
    }

    private fun mapThrowableToUserMessage(t: Throwable): String {
        // The two specific network exceptions are IOException subclasses, so they must precede the
        // IOException branch to be matched.
        return when (t) {
            is UnknownHostException -> "网络不可用，请检查网络后重试"
            is SocketTimeoutException -> "请求超时，请稍后再试"
            is IOException -> "网络异常，请稍后再试"
            else -> "请求失败，请稍后重试"
        }
    }
}
