package com.dormerex.NewTuner.ui.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

@Composable
private fun SpectrumStaticOverlay(
    modifier: Modifier,
    logScale: Boolean,
    windowHz: Float,
    footerColor: Color,
    footerFontSizePx: Float
) {
    val maxHz = 20_000f
    val minHz = 20f

    val linearTicks = remember { floatArrayOf(1000f, 2000f, 3500f, 5000f, 7500f, 10000f, 12500f, 15000f, 17000f, 19000f) }
    val logTicks = remember { floatArrayOf(25f, 50f, 100f, 200f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f) }

    // Keep the label paint remembered so it can be reused inside Canvas without per-frame allocation.
    val labelPaint = remember { mutableStateOf(Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }) }

    // One builder is reused for every label to avoid allocating per tick.
    val labelSb = remember { mutableStateOf(StringBuilder(12)) }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        if (w <= 0f || h <= 0f) return@Canvas

        // Labels stop at half of windowHz, capped at 20 kHz and floored at 1 Hz so later ratios
        // and logs stay defined; windowHz 16000 gives 8000.
        val effectiveMaxHz = kotlin.math.min(maxHz, windowHz / 2f).coerceAtLeast(1f)
        // The minimum is held below 90% of the maximum so the log ratio and linear span stay above
        // zero; a maximum of 20 gives a minimum of 18.
        val effectiveMinHz = kotlin.math.max(1f, kotlin.math.max(minHz, minHz)).coerceAtMost(effectiveMaxHz * 0.9f)

        val fontSizePx = max(footerFontSizePx * 1.3f, 14.dp.toPx())
        // The band is fontSizePx tall, at least 14dp, and is pinned to the top when the canvas is
        // shorter than that.
        val labelTop = (h - fontSizePx).coerceAtLeast(0f)
        val labelFooterTop = labelTop
        val labelBottom = h - 2.dp.toPx()
        labelPaint.value.apply {
            color = footerColor.toArgb()
            // Text is drawn at footerFontSizePx; the larger fontSizePx only sets the band height.
            textSize = footerFontSizePx
            textAlign = Paint.Align.CENTER
        }

        // Draws a tick label centred at x on the label baseline, e.g. "500", "2k", "3.5k".
        fun drawTickLabel(x: Float, hz: Float) {
            labelSb.value.setLength(0)
            if (hz >= 1000f) {
                val kVal = hz / 1000f
                val kInt = kVal.toInt()
                if (kVal == kInt.toFloat()) {
                    labelSb.value.append(kInt).append('k')
                } else {
                    // Rounds to one decimal in tenths, so 3500 gives 35, shown as "3.5k", and
                    // 12500 gives "12.5k".
                    val kTenths = (round(kVal * 10f) / 10f * 10f).toInt()
                    labelSb.value.append(kTenths / 10).append('.')
                        .append(abs(kTenths % 10)).append('k')
                }
            } else {
                labelSb.value.append(hz.toInt())
            }
            val s = labelSb.value.toString()
            drawContext.canvas.nativeCanvas.drawText(s, x, labelBottom, labelPaint.value)
        }

        // Clipping to the footer band keeps label text from spilling into the chart above.
        clipRect(0f, labelFooterTop, w, h, ClipOp.Intersect) {
            val labelPx = 8.dp.toPx()

            if (logScale) {
                val ratio = effectiveMaxHz / effectiveMinHz
                val logRange = if (ratio.isFinite() && ratio > 1f) ln(ratio) else 0f
                val invLogRange = if (logRange > 0f) 1f / logRange else 0f
                if (invLogRange > 0f) {
                    for (tick in logTicks) {
                        if (tick > effectiveMaxHz) continue
                        if (tick < effectiveMinHz || tick > effectiveMaxHz) continue
                        // Log position is ln(tick/min)/ln(max/min); with 20–20000 Hz, 1000 Hz
                        // lands at 3.912/6.908 ≈ 0.566 of the width.
                        val norm = (ln(tick / effectiveMinHz) * invLogRange).coerceIn(0f, 1f)
                        val x = norm * w
                        // Centred labels within 8dp of either edge would be cut off, so they are
                        // skipped.
                        if (x < labelPx || x > w - labelPx) continue
                        drawTickLabel(x, tick)
                    }
                    val fBoundary = effectiveMaxHz
                    if (fBoundary in effectiveMinHz..effectiveMaxHz) {
                        val norm = (ln(ratio) * invLogRange).coerceIn(0f, 1f)
                        val x = norm * w
                        if (x >= labelPx && x <= w - labelPx) {
                            drawTickLabel(x, fBoundary)
                        }
                    }
                }
            } else {
                val span = effectiveMaxHz - effectiveMinHz
                if (span > 0f) {
                    for (tick in linearTicks) {
                        if (tick > effectiveMaxHz) continue
                        val norm = ((tick - effectiveMinHz) / span).coerceIn(0f, 1f)
                        val x = norm * w
                        if (x < labelPx || x > w - labelPx) continue
                        drawTickLabel(x, tick)
                    }
                    val norm = 1f
                    val x = norm * w
                    if (x >= labelPx && x <= w - labelPx) {
                        drawTickLabel(x, effectiveMaxHz)
                    }
                }
            }
        }
    }
}

@Composable
private fun SpectrumFooterOverlay(
    modifier: Modifier,
    cache: FooterTextCache,
    footerColor: Color,
    footerPaint: Paint,
    labelPaint: Paint
) {
    val footerFontSize = if (LocalConfiguration.current.smallestScreenWidthDp >= 600) 14.sp else 13.sp
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        if (w <= 0f || h <= 0f) return@Canvas

        // Text is capped at 70% of the footer height so it fits short bars.
        val footerFontSizePx = min(footerFontSize.toPx(), h * 0.70f)
        footerPaint.apply {
            color = footerColor.toArgb()
            textSize = footerFontSizePx
            textAlign = Paint.Align.LEFT
        }
        labelPaint.apply {
            color = footerColor.toArgb()
            textSize = footerFontSizePx
            textAlign = Paint.Align.CENTER
        }
        val sepWidth = labelPaint.measureText("·")
        val sepGap = footerPaint.measureText(" ") / 2f

        val freqStr = cache.freqStr
        val a4Str = cache.a4Str
        val transpStr = cache.transpStr
        val temperamentStr = cache.temperamentStr
        val freqWidth = footerPaint.measureText(freqStr)
        val a4Width = footerPaint.measureText(a4Str)
        val transpWidth = footerPaint.measureText(transpStr)
        val temperamentWidth = footerPaint.measureText(temperamentStr)
        // Four segments plus three separators, each with a half-space gap on both sides.
        val contentWidth = freqWidth + a4Width + transpWidth + temperamentWidth +
            3f * (2f * sepGap + sepWidth)
        if (contentWidth <= 0f) return@Canvas
        // A line wider than the canvas is shrunk uniformly; w 300 and content 400 give 0.75.
        val autoScale = min(1f, w / contentWidth)

        val fontMetrics = footerPaint.fontMetrics
        // Ascent is negative, so this centres the glyph box vertically on h/2.
        val baseY = h * 0.5f - (fontMetrics.ascent + fontMetrics.descent) * 0.5f

        val native = drawContext.canvas.nativeCanvas
        // save and restore run under the same condition so the canvas stack stays balanced.
        if (autoScale < 1f) {
            native.save()
            // Scaling about the centre and baseline keeps the shrunken line centred on the same
            // baseline.
            native.scale(autoScale, autoScale, w * 0.5f, baseY)
        }

        var x = w * 0.5f - contentWidth * 0.5f
        // Snaps text to a pixel centre to keep glyph edges steady between frames.
        fun snapToPixel(v: Float) = floor(v).toFloat() + 0.5f
        fun drawSegment(text: String, width: Float) {
            native.drawText(text, snapToPixel(x), baseY, footerPaint)
            x += width
        }
        fun drawSeparator(text: String) {
            x += sepGap
            // The separator paint is centre-aligned, so it is positioned at the separator's
            // midpoint.
            native.drawText(text, snapToPixel(x + sepWidth * 0.5f), baseY, labelPaint)
            x += sepWidth + sepGap
        }

        drawSegment(freqStr, freqWidth)
        drawSeparator("·")
        drawSegment(a4Str, a4Width)
        drawSeparator("·")
        drawSegment(transpStr, transpWidth)
        drawSeparator("·")
        drawSegment(temperamentStr, temperamentWidth)

        if (autoScale < 1f) {
            native.restore()
        }
    }
}
