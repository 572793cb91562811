/*
 * Provides the spectrum chart's tappable option labels, setters for its selection and dB-floor
 * state, and the routine that paints one frame. The painter turns normalized 0..1 values into
 * pixel heights inside a plot band above an axis strip. It draws them either as butt-capped
 * vertical strokes with optional peak dots, or as a decimated polyline that can also be filled as
 * an area. It reuses Paint objects, float arrays and a Path that the caller keeps across frames,
 * rewriting only y entries and paint settings each time. A timed frequency marker is drawn last,
 * over the trace.
 */
package com.dormerex.NewTuner.ui.components

import android.graphics.Paint
import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.theme.accentColor
import com.dormerex.NewTuner.ui.theme.textSecondary
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Spectrum chart helpers: a tappable option label, option selection, the dB floor nudge and
// the routine that paints the spectrum, its peak dots and the hover marker.

/** A small tappable text label; highlighted in the accent colour when selected. */
@Composable
internal fun Option(label: String, selected: Boolean, onClick: () -> Unit) {
    BasicText(
        label,
        Modifier
            .clickable { onClick() }
            .padding(horizontal = 2.dp, vertical = 2.dp),
        style = TextStyle(
            color = if (selected) accentColor else textSecondary,
            fontSize = 12.sp,
        ),
    )
}

/**
 * Writing the state value makes any composition that reads it recompose; the index is stored
 * without a range check.
 */
internal fun selectOption(index: Int, selection: MutableState<Int>) {
    selection.value = index
}

/** Shifts the dB floor by [delta], kept within -90..0 dB. */
internal fun nudge(minDb: MutableState<Float>, delta: Float) {
    // For example, a floor of -85 nudged by -10 gives -95, which is clamped to -90.
    minDb.value = (minDb.value + delta).coerceIn(-90f, 0f)
}

/**
 * Paints the whole chart in one pass. The plot geometry comes first, then the selected style, then
 * the marker. All x entries of barLines, peakPoints and segments come from elsewhere or are
 * computed here. Only y entries of barLines and peakPoints are rewritten, so their x values must
 * already match the current width and bar count.
 */
internal fun DrawScope.drawSpectrum(
    traceColor: Color,
    peakAlpha: Float,
    gridColor: Color,
    markerStrokeW: Float,
    axisTextSize: Float,
    minAxisH: Float,
    minHeadroom: Float,
    bars: FloatArray,
    isLog: Boolean,
    line: FloatArray,
    lineGain: Float,
    minLabelTop: Float,
    markerTextSize: Float,
    tick: MutableIntState,
    barPaintState: MutableState<Paint>,
    peakPaintState: MutableState<Paint>,
    markerPaintState: MutableState<Paint>,
    textPaintState: MutableState<Paint>,
    style: MutableState<ChartStyle>,
    barLines: FloatArray,
    peakDotFrac: Float,
    peakPoints: FloatArray,
    peaks: FloatArray,
    showPeaks: MutableState<Boolean>,
    lineW: Float,
    path: Path,
    segments: FloatArray,
    areaFill: Color,
    linePaintState: MutableState<Paint>,
    showMarker: MutableState<Boolean>,
    markerLabel: MutableState<String>,
    markerHz: MutableState<Float>,
    markerUntil: MutableState<Long>,
    sampleRate: MutableState<Float>,
    markerGap: Float,
    labelEdgePad: Float,
) {
    // Read the tick so the canvas is redrawn on every update.
    tick.intValue
    val w = size.width
    val h = size.height
    // A zero-sized canvas returns before any shared paint is changed.
    if (w <= 0f || h <= 0f) return

    // Colours and the stroke width are reapplied every frame because the Paint objects live across
    // frames. The text paint set here is changed again to the marker size further down.
    barPaintState.value.color = traceColor.toArgb()
    peakPaintState.value.color = traceColor.copy(alpha = peakAlpha).toArgb()
    markerPaintState.value.color = gridColor.toArgb()
    markerPaintState.value.strokeWidth = markerStrokeW
    textPaintState.value.color = gridColor.toArgb()
    textPaintState.value.textSize = axisTextSize
    textPaintState.value.textAlign = Paint.Align.CENTER

    val plotTop = 0f
    // The x-axis labels take the bottom strip.
    val plotBottom = (h - max(axisTextSize * 1.3f, minAxisH)).coerceAtLeast(0f)
    val plotH = (plotBottom - plotTop).coerceAtLeast(0f)
    // Leave some headroom above full scale.
    val usableH = (plotH - max(minHeadroom, 0.06f * plotH)).coerceAtLeast(1f)
    // n is kept at least 1 so the slot width division below stays finite.
    val n = bars.size.coerceAtLeast(1)
    val slotW = w / n

    when (style.value) {
        ChartStyle.Bars -> clipRect(0f, 0f, w, plotBottom) {
            val canvas = drawContext.canvas.nativeCanvas
            val barPaint = barPaintState.value
            barPaint.style = Paint.Style.STROKE
            barPaint.strokeCap = Paint.Cap.BUTT
            // A stroke as wide as the slot makes adjacent bars touch without gaps. Antialiasing is
            // off so their shared edges do not blend into seams.
            barPaint.strokeWidth = slotW
            barPaint.isAntiAlias = false
            // Each bar is one vertical line segment; update its top and bottom y.
            for (i in 0 until n) {
                // A bar of 0.5 gives top = 360 - 169.2 = 190.8. A bar of 0 still keeps 1 px of
                // height, so it shows as a baseline sliver.
                val top = (plotBottom - (bars[i].coerceIn(0f, 1f) * usableH).coerceAtLeast(1f))
                    .coerceAtLeast(0f)
                // barLines holds x0, y0, x1, y1 for each bar, four floats per slot.
                val o = i * 4
                barLines[o + 1] = top
                barLines[o + 3] = plotBottom
            }
            canvas.drawLines(barLines, 0, n * 4, barPaint)
            if (showPeaks.value) {
                val dotW = (slotW * peakDotFrac).coerceAtLeast(1f)
                val peakPaint = peakPaintState.value
                peakPaint.style = Paint.Style.STROKE
                peakPaint.strokeCap = Paint.Cap.BUTT
                peakPaint.strokeWidth = dotW
                for (i in 0 until n) {
                    // peakPoints holds x, y pairs. Drawn with a STROKE butt cap, each point
                    // becomes a square of side dotW.
                    peakPoints[i * 2 + 1] =
                        (plotBottom - peaks[i].coerceIn(0f, 1f) * usableH).coerceIn(0f, plotBottom)
                }
                canvas.drawPoints(peakPoints, 0, n * 2, peakPaint)
                // Both paints are set back to FILL after use.
                peakPaint.style = Paint.Style.FILL
            }
            barPaint.style = Paint.Style.FILL
        }

        ChartStyle.Line, ChartStyle.Area -> clipRect(0f, 0f, w, plotBottom) {
            val canvas = drawContext.canvas.nativeCanvas
            // Draw at most about one point per two pixels (but at least 64 points).
            val step = (n.toFloat() / (w / 2f).toInt().coerceIn(min(64, n), n)).roundToInt().coerceAtLeast(1)
            val linePaint = linePaintState.value
            linePaint.color = traceColor.toArgb()
            linePaint.strokeWidth = lineW
            linePaint.isAntiAlias = true
            val halfSlot = 0.5f * slotW
            // The value is clamped, multiplied by lineGain, then clamped again, so the gain can
            // lift the trace but never past the top of usableH.
            var prevY = plotBottom - (line[0].coerceIn(0f, 1f) * lineGain).coerceIn(0f, 1f) * usableH
            if (style.value == ChartStyle.Area) {
                path.reset()
                // The area outline starts at the bottom-left corner and rises to the first sample.
                path.moveTo(0f, plotBottom)
                path.lineTo(halfSlot, prevY)
            }
            var last = 0
            var i = step
            var prevX = halfSlot
            var segCount = 0
            while (i < n) {
                val x = i * slotW + halfSlot
                last = i
                val y = plotBottom - (line[i].coerceIn(0f, 1f) * lineGain).coerceIn(0f, 1f) * usableH
                val o = segCount * 4
                // Segments past the array's capacity are dropped, but the area path still receives
                // every point.
                if (o + 3 < segments.size) {
                    segments[o] = prevX
                    segments[o + 1] = prevY
                    segments[o + 2] = x
                    segments[o + 3] = y
                    segCount++
                }
                if (style.value == ChartStyle.Area) {
                    path.lineTo(x, y)
                }
                i += step
                prevY = y
                prevX = x
            }
            // Always end the line at the last point.
            val lastIdx = n - 1
            // For example, with n = 1024 and step = 5 the loop stops at index 1020, so one extra
            // segment joins it to index 1023.
            if (last != lastIdx && lastIdx >= 0) {
                val x = lastIdx * slotW + halfSlot
                val y = plotBottom - (line[lastIdx].coerceIn(0f, 1f) * lineGain).coerceIn(0f, 1f) * usableH
                val o = segCount * 4
                if (o + 3 < segments.size) {
                    segments[o] = prevX
                    segments[o + 1] = prevY
                    segments[o + 2] = x
                    segments[o + 3] = y
                    segCount++
                }
                if (style.value == ChartStyle.Area) {
                    path.lineTo(x, y)
                }
            }
            if (style.value == ChartStyle.Area) {
                // The path drops to the bottom-right corner and closes, so the fill covers
                // everything under the trace.
                path.lineTo(w, plotBottom)
                path.close()
                drawPath(path, areaFill)
            }
            if (segCount > 0) {
                canvas.drawLines(segments, 0, segCount * 4, linePaint)
            }
        }
    }

    // markerUntil is compared against uptime milliseconds, so the marker disappears once that
    // instant passes. The tick read above keeps the frames coming so that this check runs again.
    val now = SystemClock.uptimeMillis()
    if (showMarker.value && markerLabel.value.isNotEmpty() &&
        markerHz.value.isFinite() && markerHz.value > 0f && now < markerUntil.value
    ) {
        val frac = hzToFracOnAxis(markerHz.value, sampleRate.value, isLog, 20f, 20f)
        val x = (frac * w).coerceIn(0f, w)
        val lastIdx = n - 1
        // j is a fractional bin index. For example, frac = 0.25 with n = 1024 gives j = 255.75;
        // Bars rounds this to bin 256, while other styles pass it unrounded to sampleLineAt.
        val j = frac * lastIdx.coerceAtLeast(0)
        val value = when (style.value) {
            ChartStyle.Bars -> bars[j.roundToInt().coerceIn(0, lastIdx)]
            else -> sampleLineAt(line, j)
        }
        // Bars are not scaled by lineGain, so the marker point matches the drawn bar height.
        val y = plotBottom - (value.coerceIn(0f, 1f) * (if (style.value == ChartStyle.Bars) 1f else lineGain)).coerceIn(0f, 1f) * usableH
        val labelTop = max(minLabelTop, 0.6f * markerTextSize) + plotTop
        val lineBottomLimit = plotBottom - markerStrokeW
        // The label's top limit is capped at the bottom limit so the line range cannot invert on a
        // very short plot.
        val topLimit = labelTop.coerceAtMost(lineBottomLimit)
        val clipTop = plotTop + markerStrokeW
        clipRect(0f, clipTop, w, plotBottom) {
            val label = markerLabel.value
            val textPaint = textPaintState.value
            textPaint.textSize = markerTextSize
            textPaint.color = gridColor.toArgb()
            val fm = textPaint.fontMetrics
            val textH = fm.descent - fm.ascent
            val textW = textPaint.measureText(label)
            val canvas = drawContext.canvas.nativeCanvas
            // The line reaches up from the point by markerGap, but never above the label area. It
            // never goes below the plot bottom minus the stroke width.
            val lineTop = max(topLimit + markerStrokeW, y - markerGap)
            val lineBottom = min(lineBottomLimit, y)
            canvas.drawLine(x, lineTop, x, lineBottom, markerPaintState.value)
            // Put the label above the marker line if it fits, otherwise below the point.
            val above = lineTop - lineW
            // When the text fits above the line, its descent sits just over it. Otherwise the text
            // top is placed lineW below the line end, because ascent is negative. The final clamp
            // keeps the text top at or below clipTop and the baseline above the plot bottom.
            val baseline = (
                if (above - textH >= clipTop) above - fm.descent
                else min(plotBottom - lineW, lineBottom + lineW - fm.ascent)
                ).coerceIn(clipTop - fm.ascent, plotBottom - lineW)
            val halfW = textW / 2f
            // The centre x is clamped so the label's half-width plus labelEdgePad stays inside the
            // canvas.
            canvas.drawText(
                label,
                x.coerceIn(labelEdgePad + halfW, w - labelEdgePad - halfW),
                baseline,
                textPaint,
            )
        }
    }
}
