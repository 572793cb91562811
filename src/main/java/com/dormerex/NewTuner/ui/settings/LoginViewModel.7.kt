/*
 * Turns login failures into short Chinese messages for the user: thrown errors are mapped by
 * exception type, and server error text is first cleaned of gRPC-style wrapping, then matched by
 * keyword. The private companion holds process-wide WeChat and QQ launch flags and timestamps,
 * shared by every instance of this view model.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    private fun mapThrowableToUserMessage(t: Throwable): String {
        // Order matters: UnknownHostException and SocketTimeoutException are subclasses of
        // IOException, so they must be tested before the general IOException branch.
        return when (t) {
            is UnknownHostException -> "网络不可用，请检查网络连接"
            is SocketTimeoutException -> "请求超时，请稍后重试"
            is IOException -> "网络异常，请稍后重试"
            else -> t.message?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"
        }
    }

    private fun sanitizeServerMessage(msg: String?): String? {
        val raw = msg?.trim() ?: return null
        if (raw.isBlank()) return null
        // Go-style "%!(EXTRA string=x)" leftovers keep their value x; any other EXTRA form is
        // dropped on the next line.
        val noFmtExtra = raw.replace(Regex("%!\\(EXTRA\\s+string=([^)]*)\\)"), " $1 ")
        val noOtherExtra = noFmtExtra.replace(Regex("%!\\(EXTRA[^)]*\\)"), "")
        val compact = noOtherExtra.replace(Regex("\\s+"), " ").trim()
        // Newlines were already collapsed into spaces, so the desc capture runs to the end of the
        // string; e.g. "rpc error: code = InvalidArgument desc = code expired%!(EXTRA string=x)"
        // yields "code expired x".
        val descM = Regex("desc\\s*=\\s*([^\\n]+)", RegexOption.IGNORE_CASE).find(compact)
        if (descM != null) {
            val desc = descM.groupValues[1].trim().trimEnd(')', '）', ' ')
            if (desc.isNotBlank()) return desc
        }
        // Used only when no non-blank desc was found; returns null if nothing is left.
        val stripped = compact.removePrefix("rpc error:").trim().removePrefix("rpc error").trim()
        return stripped.takeIf { it.isNotBlank() }
    }

    private fun mapInvalidArgumentToUserMessage(descOrMsgRaw: String?): String? {
        val descOrMsg = descOrMsgRaw?.trim() ?: return null
        if (descOrMsg.isBlank()) return null
        val lower = descOrMsg.lowercase(Locale.ROOT)

        // Checked on the raw text before sanitizing; the bare "expired" test already covers the
        // longer English phrases.
        if (lower.contains("token expires")
            || lower.contains("token expired")
            || lower.contains("verification_code_expired")
            || lower.contains("verification_token_expired")
            || lower.contains("code expires")
            || lower.contains("expired")
            || descOrMsg.contains("已过期")
            || descOrMsg.contains("过期")
        ) {
            return "验证码已过期，请重新获取"
        }

        // Falls back to the raw message when sanitizing leaves nothing
        val safeMsg = (sanitizeServerMessage(descOrMsg) ?: descOrMsg).lowercase(Locale.ROOT)
        if (safeMsg.contains("验证码")
            || safeMsg.contains("invalid_verification_code")
            || safeMsg.contains("verification code")
            || safeMsg.contains("code does not match")
            || safeMsg.contains("does not match the id")
            || (safeMsg.contains("verification") && safeMsg.contains("code") && (safeMsg.contains("invalid") || safeMsg.contains("wrong")))
        ) {
            return "验证码错误，请重新输入"
        }

        // Later checks only run when the earlier ones fail, so a message that mentions both a
        // verification code and appId gets the code message.
        if (safeMsg.contains("appid")) {
            return "配置错误：缺少或非法 appId，请更新 App 或联系管理员"
        }
        if (safeMsg.contains("requireskewok") || safeMsg.contains("time skew") || safeMsg.contains("skew")) {
            return "设备时间不正确，请开启自动时间/时区后重试"
        }
        // Null tells the caller that no specific message matched.
        return null
    }

    private companion object {
        // Process-wide state for in-flight and recent third-party login launches
        private object AuthMemCache {
            /**
             * Atomic flags allow a compare-and-set guard on a single launch at a time per
             * provider.
             */
            val wechatInFlight = AtomicBoolean(false)
            val qqInFlight = AtomicBoolean(false)

            /**
             * Volatile makes writes visible across threads, though read-then-write sequences on
             * these fields are not atomic.
             */
            @Volatile var lastWechatHandledCode: String? = null

            @Volatile var lastWechatLaunchAtMs: Long = 0L

            @Volatile var lastQqLaunchAtMs: Long = 0L
        }
    }
}
