/*
 * Keeps a member-detail refresh flag in the app DataStore as an integer and turns raw server error
 * text into short user-facing messages. The flag reader takes the first preferences snapshot, so
 * each call reads the stored state once. The setter writes the flag inside an edit transaction.
 * The private helpers each stand alone: they parse JSON, pick fallback text by HTTP status, strip
 * noise from server messages and match invalid-argument keywords.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import java.util.Locale

class MemberDetailViewModel(private val app: Application) : AndroidViewModel(app) {
    // A missing flag counts as "needs refresh".
    suspend fun getMemberNeedsRefresh(): Boolean = app.getAppDataStore().data.first()[PrefKeys.MEMBER_DETAIL_NEEDS_REFRESH]?.let { it == 1 } ?: true

    suspend fun setMemberNeedsRefresh(need: Boolean) {
        // Only a stored 1 reads back as true, so any other stored integer counts as false.
        app.getAppDataStore().edit { it[PrefKeys.MEMBER_DETAIL_NEEDS_REFRESH] = if (need) 1 else 0 }
    }

    /**
     * Null, blank or malformed text all yield null instead of throwing.
     */
    private fun parseObjOrNull(text: String?): JSONObject? = text?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * 404 gets the service-unavailable text rather than a not-found message, and any status not
     * listed gets the generic failure text.
     */
    private fun defaultMsgByHttp(code: Int): String = when (code) {
        400 -> "请求有误，请检查后重试"
        401 -> "登录已过期，请重新登录"
        403 -> "当前账号无权限执行该操作"
        404 -> "服务不可用，请稍后重试"
        409 -> "请求冲突，请稍后重试"
        429 -> "操作太频繁，请稍后再试"
        501 -> "服务暂不可用，请稍后再试"
        500, 502, 503, 504 -> "服务器繁忙，请稍后再试"
        else -> "操作失败，请稍后重试"
    }

    // Drops trailing "%!(EXTRA" formatting noise and a leading "rpc error:" prefix,
    // appending the "desc = ..." detail when one is present and not already kept.
    private fun sanitizeServerMessage(raw: String?): String? {
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) return null
        var pure = text.substringBefore("%!(EXTRA").trim()
        // The search runs on the full text, so a desc placed after the "%!(EXTRA" cut is still
        // found, and the capture stops at ")" or a line break; "rpc error: x desc = bad%!(EXTRA
        // y)" ends as "x desc = bad".
        val descMatch = Regex("desc\\s*=\\s*([^\\)\\n\\r]+)").find(text)
        val desc = descMatch?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        // Order is pure plus desc (pure alone when it already holds desc), then desc alone, then the
        // untrimmed original text when both are blank.
        if (!desc.isNullOrBlank() && pure.isNotBlank()) { if (!pure.contains(desc)) pure = "$pure $desc" } else if (!desc.isNullOrBlank()) pure = desc else if (pure.isBlank()) pure = text
        // Only an exact lowercase prefix at the start is removed.
        pure = pure.removePrefix("rpc error:").trim()
        return pure.ifBlank { null }
    }

    private fun mapInvalidArgumentToUserMessage(message: String): String? {
        val m = message.trim()
        val lower = m.lowercase(Locale.ROOT)
        // Both code-specific rules need this context, and the rules run in order with the first
        // match winning, so an expired-code message never reaches the wrong-code rule.
        val hasVerificationContext = m.contains("验证码") || lower.contains("verification") || lower.contains("sms") || lower.contains("otp")
        if (hasVerificationContext && (m.contains("过期") || lower.contains("expired") || lower.contains("expires") || lower.contains("timeout"))) return "验证码已过期，请重新获取"
        if (hasVerificationContext && (m.contains("验证码错误") || m.contains("无效的验证码") || lower.contains("invalid_verification_code") || lower.contains("code does not match") || lower.contains("does not match the id") || lower.contains("wrong code"))) return "验证码错误，请重新输入"
        if (lower.contains("appid") && (lower.contains("missing") || m.contains("缺少"))) return "应用配置异常，请更新到最新版本或重装后重试"
        // The bare "skew" check alone already matches every variant before it.
        if (lower.contains("requireskewok") || lower.contains("time_skew") || lower.contains("clock skew") || lower.contains("skew")) return "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"
        if (lower.contains("access_token") && (lower.contains("missing") || lower.contains("invalid") || lower.contains("expired"))) return "登录已过期，请重新登录"
        // Null when no keyword rule matches.
        return null
    }

}
