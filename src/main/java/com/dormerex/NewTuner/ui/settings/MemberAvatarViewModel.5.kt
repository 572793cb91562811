/*
 * Turns avatar upload failures and raw server text into short Chinese messages fit to show users,
 * and deletes a local avatar file. Server error bodies go through three extraction attempts (JSON
 * fields, a regex, then the whole body), each filtered by safeUserMessage. When no server text
 * passes, HTTP codes and exception types map to fixed messages. The class keeps no state, and its
 * helpers are independent.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.logging.AppLog
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

class MemberAvatarViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null or blank paths return silently. A missing file is only logged. A failed delete is
     * logged with ok=false, and thrown errors become a warning log and are never rethrown.
     */
    private fun deleteLocalAvatarFileIfExists(path: String?) {
        if (path.isNullOrBlank()) return
        runCatching {
            val f = File(path)
            if (!f.exists()) {
                AppLog.d("MemberAvatarVM", opts = AppLog.Opts()) { "md_avatar_local_delete_skip_missing path=$path" }
                // This leaves only the lambda, so the delete is skipped without triggering
                // onFailure.
                return@runCatching
            }
            val ok = f.delete()
            AppLog.d("MemberAvatarVM", opts = AppLog.Opts()) { "md_avatar_local_delete path=$path ok=$ok" }
        }.onFailure {
            AppLog.w("MemberAvatarVM", opts = AppLog.Opts(
                throwable = it
            )) { "md_avatar_local_delete_fail path=$path" }
        }
    }


    /**
     * Returns the trimmed text only if it has at most 80 characters, contains none of the listed
     * words in any case, and has no "://"; otherwise returns null. For example, "Avatar too large"
     * passes, while "HTTP 413" fails on "http".
     */
    private fun safeUserMessage(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val s = raw.trim()

        // 太长通常是异常栈/原始报错：一律不兜底
        if (s.length > 80) return null

        // 必须不包含敏感技术词
        val bad = listOf(
            "exception", "throwable", "stack", "trace", "java.", "kotlin.",
            "okhttp", "retrofit",
            // DNS / host resolution (avoid leaking host/IP literals)
            "unknownhost", "unable to resolve host", "no address associated with hostname", "dns",
            "handshake", "ssl", "timeout", "timed out",
            "failed to connect", "connection refused",
            "http", "https", "code=", "status", "502", "503", "504"
        )
        val low = s.lowercase()
        // Matching is by substring, so "status" rejects any message that merely contains that
        // word.
        if (bad.any { low.contains(it) }) return null

        // 出现 URL 也不兜底
        if (s.contains("://")) return null

        return s
    }

    private fun extractServerMessageFromErrorBody(errorBody: String?): String? {
        if (errorBody.isNullOrBlank()) return null

        // 1) 优先解析 JSON: {"message":"..."}/{"msg":"..."}/{"error":"..."}
        val parsed = runCatching {
            val o = JSONObject(errorBody)
            // Fields are checked in the order message, msg, error, and the first non-blank one
            // wins. Non-JSON bodies throw here and yield null.
            val m = if (o.isNull("message")) null else o.optString("message").ifBlank { null }
            val msg = if (o.isNull("msg")) null else o.optString("msg").ifBlank { null }
            val err = if (o.isNull("error")) null else o.optString("error").ifBlank { null }
            m ?: msg ?: err
        }.getOrNull()
        // If the chosen field is unsafe, the other fields are not retried here; control moves on
        // to the regex.
        safeUserMessage(parsed)?.let { return it }

        // 2) 宽松兜底：从非 JSON/半截 body 中抽取 "message": "xxx"
        val regexVal = Regex("\"(message|msg|error)\"\\s*:\\s*\"([^\"]+)\"")
        // The first key found in body order wins. A value with an escaped quote is cut off at that
        // quote.
        val match = regexVal.find(errorBody)
        val extracted = match?.groupValues?.getOrNull(2)
        safeUserMessage(extracted)?.let { return it }

        // 3) 再兜底：如果 body 本身就是一句短消息（非 JSON）也允许
        return safeUserMessage(errorBody)
    }

    private fun userMessageForHttpFailure(code: Int, serverSafeMsg: String?): String {
        if (!serverSafeMsg.isNullOrBlank()) return serverSafeMsg

        // For example, 503 with no server text gives the server-error message, and 418 gives the
        // generic one.
        return when (code) {
            401, 403 -> "登录已过期，请重新登录"
            404, 405 -> "服务暂不可用，请稍后重试"
            408 -> "请求超时，请稍后重试"
            413 -> "头像文件过大，请选择更小的图片"
            415 -> "图片格式不支持，请重新选择"
            422 -> "头像图片不符合要求，请重新选择"
            400 -> "请求参数有误，请重新选择头像后再试"
            429 -> "操作太频繁，请稍后再试"
            in 500..599 -> "服务器开小差了，请稍后重试"
            else -> "上传失败，请稍后重试"
        }
    }

    private fun userMessageForThrowable(t: Throwable): String {
        // The IOException subclasses must come before IOException, or they would get its generic
        // text.
        return when (t) {
            is UnknownHostException,
            is ConnectException -> "网络不可用，请检查网络连接"

            is SocketTimeoutException -> "网络连接超时，请稍后重试"

            is SSLHandshakeException -> "安全连接失败，请检查网络后重试"

            is IOException -> "网络异常，请稍后重试"

            else -> "上传失败，请稍后重试"
        }
    }

    /**
     * 把原始消息转成“可展示”的短文案；不可展示时使用 fallback。
     */
    private fun userMessageForBootstrap(raw: String?, fallback: String): String {
        return safeUserMessage(raw) ?: fallback
    }
}
