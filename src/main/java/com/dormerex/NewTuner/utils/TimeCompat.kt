/*
 * Converts ISO-8601 text to UTC epoch milliseconds and formats epoch milliseconds as text in a
 * chosen time zone. Parsing tries Instant.parse on API 26+, then SimpleDateFormat patterns in UTC.
 * The optional callbacks fire once on entering the fallback and once if every attempt fails.
 */
package com.dormerex.NewTuner.utils

import android.os.Build
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeCompat {

    // 兜底（纯 Java 模式）的解析格式
    private val PATTERNS = arrayOf(
        "",
        "",
        "",
        ""
    )

    /**
     * 将 ISO8601 时间字符串解析为“从 1970-01-01T00:00:00Z 起经过的毫秒数”（UTC 纪元毫秒）
     * 返回 null 表示解析失败
     */
    @JvmStatic
    fun isoToEpochMillis(
        iso: String?,
        onFallback: (() -> Unit)? = null,   // 需要降级时回调（可做一次日志）
        onParseFail: (() -> Unit)? = null   // 完全失败回调（可做一次日志）
    ): Long? {
        if (iso.isNullOrBlank()) return null
        // 1) 首选：java.time（API 26+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The return inside runCatching exits the whole function on success; a parse exception
            // is swallowed and control falls through to the fallback.
            runCatching { return Instant.parse(iso).toEpochMilli() }
        }
        // 2) 兜底：SimpleDateFormat，统一按 UTC 解析
        onFallback?.invoke()
        for (pattern in PATTERNS) {
            runCatching {
                // A new formatter is built for each attempt, so no SimpleDateFormat instance is
                // shared between calls.
                val sdf = SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                val date: Date? = sdf.parse(iso)
                // A successful parse returns at once; a null date or an exception moves on to the
                // next pattern.
                if (date != null) return date.time
            }
        }
        onParseFail?.invoke()
        return null
    }

    /**
     * 将 UTC epochMillis 格式化为北京时间文本（Asia/Shanghai）
     * 传入 tzId 可自定义时区
     */
    @JvmStatic
    fun epochMillisToDateCn(ms: Long, tzId: String = "Asia/Shanghai"): String {
        val fmt = SimpleDateFormat("", Locale.CHINA).apply {
            // TimeZone.getTimeZone returns GMT for an unrecognized tzId instead of throwing.
            timeZone = TimeZone.getTimeZone(tzId)
        }
        return fmt.format(Date(ms))
    }


}
