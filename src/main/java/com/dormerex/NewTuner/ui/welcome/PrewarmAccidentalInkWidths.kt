/*
 * Measures the ink width of ♯, ♭ and ♮ at six font sizes, eighteen calls, discarding every result.
 */
package com.dormerex.NewTuner.ui.welcome

import android.graphics.Typeface

import com.dormerex.NewTuner.ui.render.measureAccidentalInkWidthPx

/** 预热常见字号下 ♯/♭/♮ 的墨迹宽度测量 */
internal fun prewarmAccidentalInkWidths(tf: Typeface) {
    val sizes = listOf(24f, 28f, 32f, 40f, 52f, 64f)
    val syms = listOf("♯", "♭", "♮")
    for (s in sizes) {
        for (sym in syms) {
            measureAccidentalInkWidthPx(sym, s, tf, null)
        }
    }
}
