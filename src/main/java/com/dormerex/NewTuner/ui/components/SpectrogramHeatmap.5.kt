/*
 * Draws a spectrogram's frequency-axis labels and provides a small clickable option label for a
 * controls bar. FrequencyTicksPane derives a Nyquist limit from the sample rate, picks tick
 * frequencies on a log or linear scale, and rasterizes the labels into an offscreen bitmap inside
 * drawWithCache. Each frame then only draws that cached image. Option colours its text by the
 * selected flag and forwards clicks to onClick.
 */
package com.dormerex.NewTuner.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.theme.textSecondary
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Option button of the top controls bar: a single-line clickable label.
@Composable
private fun Option(
    selectedColor: Color,
    unselectedColor: Color,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    BasicText(
        text = label,
        modifier = Modifier
            .clickable { onClick() }
            .padding(horizontal = 2.dp, vertical = 2.dp),
        style = TextStyle(
            color = if (selected) selectedColor else unselectedColor,
            fontSize = 12.sp,
            lineHeight = 12.sp,
        ),
        softWrap = false,
        maxLines = 1,
    )
}

// Frequency labels drawn beside the spectrogram, on a logarithmic or linear scale.
@Composable
private fun FrequencyTicksPane(
    modifier: Modifier,
    logScale: Boolean,
    minHz: Float,
    sampleRate: Float,
) {
    val c = textSecondary
    val textPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    }
    // Half the sample rate, capped at 20 kHz; coerceAtLeast(1f) keeps it positive for zero or
    // negative rates, e.g. 44100 gives 20000 and 8000 gives 4000.
    val nyquist = min(20_000f, sampleRate.coerceAtLeast(1f) * 0.5f)
    val hzTicks = remember(nyquist, logScale, minHz) {
        if (logScale) {
            // Fixed decade-style ticks kept only within [minHz, nyquist], e.g. minHz 50 and
            // nyquist 4000 leave 50 through 2000; if none remain, a single Nyquist label is used.
            listOf(20f, 50f, 100f, 200f, 500f, 1000f, 2000f, 5000f, 10_000f, 20_000f)
                .filter { it >= minHz && it <= nyquist }
                .ifEmpty { listOf(nyquist) }
                .toFloatArray()
        } else {
            // Ten evenly spaced ticks from 0 to nyquist in steps of nyquist/9, e.g. about 2222 Hz
            // apart for 20000.
            FloatArray(10) { i -> nyquist * i / 9f }.filter { it in 0f..nyquist }
                .ifEmpty { listOf(nyquist) }
                .toFloatArray()
        }
    }
    // Keyed on every input the block reads, so a new draw lambda is built when any of them
    // changes.
    val draw = remember(sampleRate, textPaint, c, hzTicks, logScale, minHz) {
        fun CacheDrawScope.(): DrawResult {
            val innerW = size.width.roundToInt()
            val innerH = size.height.roundToInt()
            // An empty pane yields a no-op draw, since Bitmap.createBitmap rejects zero or
            // negative dimensions.
            if (innerW <= 0 || innerH <= 0) {
                return onDrawBehind {}
            }
            val nyq = min(20_000f, sampleRate.coerceAtLeast(1f) * 0.5f)
            val pad = 2.dp.toPx()
            val fontPx = 10.sp.toPx()
            val bmp = Bitmap.createBitmap(innerW, innerH, Bitmap.Config.ARGB_8888)
            bmp.eraseColor(android.graphics.Color.TRANSPARENT)
            val canvas = Canvas(bmp)
            textPaint.color = c.toArgb()
            textPaint.textSize = fontPx
            textPaint.textAlign = Paint.Align.CENTER
            val fm = textPaint.fontMetrics
            // Insets the extreme baselines by the font ascent and descent so the top and bottom
            // labels stay inside the bitmap.
            val topY = -fm.ascent + 1f
            val bottomY = innerH - fm.descent - 1f
            val drawH = (bottomY - topY).coerceAtLeast(1f)
            // Maps a frequency to a baseline y, highest frequency at the top.
            fun yForHzSafe(hz: Float): Float {
                val hzClamped = hz.coerceIn(1f, nyq)
                val row: Float = if (logScale) {
                    val lo = hzClamped
                    // Lower end of the log axis, at least 1 Hz and below 0.99 of Nyquist so the
                    // ratio exceeds 1 and ln(ratio) is never zero. With minHz 20 and nyq 20000,
                    // 1000 Hz gives ln(50)/ln(1000) ≈ 0.566.
                    val minBound = max(1f, min(minHz, nyq * 0.99f))
                    val hi = nyq
                    val ratio = (hi / minBound).coerceAtLeast(1.0001f)
                    val x = ln(lo / minBound) / ln(ratio)
                    x.toFloat().coerceIn(0f, 1f)
                } else {
                    (hzClamped / nyq).coerceIn(0f, 1f)
                }
                // Row 1 lands on topY and row 0 on bottomY, so higher frequencies sit higher.
                return topY + (1f - row) * drawH
            }
            for (hz in hzTicks) {
                val labelText = when {
                    hz >= 1000f -> {
                        val kRounded = hz / 1000f
                        // Whole kilohertz print as an integer, e.g. 2000 gives "2k"; other values
                        // are rounded by the format, and sub-kilohertz ticks are truncated to
                        // integers.
                        if (kRounded == kRounded.toInt().toFloat()) {
                            "${kRounded.toInt()}k"
                        } else {
                            String.format("%.0fk", kRounded)
                        }
                    }
                    else -> hz.toInt().toString()
                }
                val y = yForHzSafe(hz)
                val halfText = textPaint.measureText(labelText) * 0.5f
                val xCenter = innerW * 0.5f
                val xMin = pad + halfText
                val xMax = innerW - pad - halfText
                // Centres the label but keeps it pad away from both edges; when the label is wider
                // than the pane the clamp range is empty, so it stays centred.
                val xDraw = if (xMin <= xMax) xCenter.coerceIn(xMin, xMax) else xCenter
                canvas.drawText(labelText, xDraw, y, textPaint)
            }
            // The bitmap is wrapped once per cache build, so each draw only blits the image.
            val image = bmp.asImageBitmap()
            return onDrawBehind { drawImage(image) }
        }
    }
    Box(modifier.drawWithCache(draw))
}
