/*
 * Turns stored settings values into display forms: appearance labels are mapped to one canonical
 * label, a semitone transpose to a pitch name, and hex strings to Compose colors. It also provides
 * a fixed palette of named theme colors and can format a Color back as #AARRGGBB.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.ui.graphics.Color
import kotlin.ranges.coerceIn

/**
 * Indexed by semitone from C, so index i names the pitch i semitones above C.
 */
private val TRANSPOSE_LABELS =
    listOf(
        "C",
        "C♯",
        "D",
        "E♭",
        "E",
        "F",
        "F♯",
        "G",
        "A♭",
        "A",
        "B♭",
        "B",
    )

/**
 * The input is trimmed first; any unmatched value, including an empty one, falls back to the third
 * label.
 */
internal fun normalizeAppearanceLabel(raw: String): String =
    when (raw.trim()) {
        "浅色", "Light", "浅色模式", "Light Mode" -> "浅色模式"
        "深色", "Dark", "深色模式", "Dark Mode" -> "深色模式"
        else -> "跟随系统"
    }

/**
 * For example, n = -1 gives -1 % 12 = -1, then 11, which is "B", and n = 14 gives 2, which is "D".
 */
internal fun transposeLabel(n: Int): String {
    // 取模后再加 12，保证负的移调值也落在 0..11
    val i = ((n % 12) + 12) % 12
    return TRANSPOSE_LABELS[i]
}

val THEME_PALETTE: List<Pair<String, androidx.compose.ui.graphics.Color>> = listOf(
    "琥珀黄" to androidx.compose.ui.graphics.Color(0xFFFFC300),
    "海滨蓝" to androidx.compose.ui.graphics.Color(0xFF3B82F6),
    "翠竹绿" to androidx.compose.ui.graphics.Color(0xFF10B981),
    "玫瑰红" to androidx.compose.ui.graphics.Color(0xFFEF4444),
    "葡萄紫" to androidx.compose.ui.graphics.Color(0xFF8B5CF6),
    "珊瑚橙" to androidx.compose.ui.graphics.Color(0xFFF97316),
    "薄荷青" to androidx.compose.ui.graphics.Color(0xFF14B8A6),
    "天青蓝" to androidx.compose.ui.graphics.Color(0xFF38BDF8),
    "极光青" to androidx.compose.ui.graphics.Color(0xFF06B6D4),
    "石墨灰" to androidx.compose.ui.graphics.Color(0xFF6B7280),
)

/**
 * A leading # is optional. Six digits are made opaque, so "#3B82F6" becomes FF3B82F6. Any other
 * length falls back to FFFFC300, the first palette entry. Non-hex characters make toLong throw.
 */
internal fun parseHexColor(hex: String): androidx.compose.ui.graphics.Color {
    val s = hex.trim().removePrefix("#")
    val argb = when (s.length) {
        6 -> "FF$s"
        8 -> s
        else -> "FFFFC300"
    }
    // Eight hex digits can exceed Int range, so the value is parsed as Long; toInt keeps the low
    // 32 ARGB bits.
    return androidx.compose.ui.graphics.Color(argb.toLong(16).toInt())
}

/**
 * Each channel is rounded to 0..255 and emitted as #AARRGGBB, the eight-digit form parseHexColor
 * accepts.
 */
private fun androidx.compose.ui.graphics.Color.toHex(): String {
    val a = (alpha * 255f + 0.5f).toInt().coerceIn(0, 255)
    val r = (red * 255f + 0.5f).toInt().coerceIn(0, 255)
    val g = (green * 255f + 0.5f).toInt().coerceIn(0, 255)
    val b = (blue * 255f + 0.5f).toInt().coerceIn(0, 255)
    return "#%02X%02X%02X%02X".format(a, r, g, b)
}
