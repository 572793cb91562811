/*
 * Renders a ring-buffer spectrogram bitmap across a canvas and draws a frequency footer under it.
 * The bitmap drawer rotates the ring so its current write column sits at the left edge. It shifts
 * that edge by the fraction of a column interval elapsed since the last write. Reading redrawTick
 * subscribes it to redraws, and the caller's Rect and RectF objects are overwritten on every draw.
 * The footer commits a new frequency only when it passes isLegal4DigitFreqHz and the 200 ms
 * throttle, then formats and draws it as one left-aligned text line.
 */
package com.dormerex.NewTuner.ui.components

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.theme.textSecondary
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/** 将环形缓冲的频谱位图按当前写入列（含列间时间插值偏移）拆成两段横向铺满画布。 */
private fun DrawScope.drawSpectrogramRingBitmap(
    columnCount: Int,
    frameTimeNanos: AtomicLong,
    lastColumnTimeNanos: AtomicLong,
    columnIntervalNanos: Long,
    redrawTick: MutableState<Long>,
    bitmapState: State<Bitmap?>,
    writeIndexState: State<Int>,
    headSrc: Rect,
    bitmapHeight: Int,
    headDst: RectF,
    tailSrc: Rect,
    tailDst: RectF,
) {
    // 读取以订阅重绘
    redrawTick.value
    val canvasWidth = size.width
    val canvasHeight = size.height
    val bitmap = bitmapState.value ?: return
    if (canvasWidth <= 0f || canvasHeight <= 0f) return
    if (columnCount <= 0) return
    val frameNanos = frameTimeNanos.get()
    // A frame time of zero falls back to the system clock, so interpolation still runs before any
    // frame time is stored.
    val nowNanos = if (frameNanos == 0L) System.nanoTime() else frameNanos
    val lastColumnNanos = lastColumnTimeNanos.get()
    // 距上一列写入已过去的列间隔比例，用于平滑滚动
    val fraction = if (lastColumnNanos == 0L) {
        0f
    } else {
        ((nowNanos - lastColumnNanos).toFloat() / columnIntervalNanos).coerceIn(0f, 0.9999f)
    }
    // The double modulo keeps negative indices in range, so with 100 columns an index of -3 maps
    // to 97.
    val position = ((writeIndexState.value % columnCount + columnCount) % columnCount) + fraction
    val columns = columnCount.toFloat()
    val wrapped = position % columns
    val splitColumn = wrapped.toInt()
    // With 100 columns, write index 230 and fraction 0.25, the position is 30.25. Columns 30 to
    // 100 then fill the left 69.75% of the width, and columns 0 to 30 fill the rest.
    val headWidth = (columns - wrapped) / columns * canvasWidth
    val nativeCanvas = drawContext.canvas.nativeCanvas
    headSrc.set(splitColumn, 0, columnCount, bitmapHeight)
    if (headSrc.width() > 0 && headWidth > 0f) {
        headDst.set(0f, 0f, headWidth, canvasHeight)
        nativeCanvas.drawBitmap(bitmap, headSrc, headDst, null)
    }
    // With splitColumn 0 the head covers the whole bitmap, so no tail is drawn.
    if (splitColumn > 0) {
        tailSrc.set(0, 0, splitColumn, bitmapHeight)
        tailDst.set(headWidth, 0f, canvasWidth, canvasHeight)
        if (tailSrc.width() > 0 && tailDst.width() > 0f) {
            nativeCanvas.drawBitmap(bitmap, tailSrc, tailDst, null)
        }
    }
}

// ---- 频谱风格底部信息栏 ----
@Composable
private fun SpectrumChartLikeFooter(
    modifier: Modifier = Modifier,
    info: SpectrumFooterInfo?,
) {
    val textSecondaryColor = textSecondary
    val isExpandedWidth = LocalConfiguration.current.smallestScreenWidthDp >= 600
    val textSizeSp: TextUnit = if (isExpandedWidth) 14.sp else 13.sp

    // ---- 频率节流 ----
    var lastFreqHz by rememberSaveable("heatmap_footer_freq_stable") { mutableStateOf(-1f) }
    var lastUiFlushMs by remember { mutableStateOf(0L) }
    // 非法频率（非有限、<=0、按 0.1Hz 取整后整数部分超过四位）不更新；仅在合法且超过节流间隔时才前移节流时钟并提交。
    LaunchedEffect(info?.freqHz) {
        if (info == null) return@LaunchedEffect
        val raw = info.freqHz
        if (!isLegal4DigitFreqHz(raw)) return@LaunchedEffect
        val now = SystemClock.uptimeMillis()
        // A change that arrives within 200 ms of the last commit is dropped. It is not retried
        // until freqHz changes again.
        if (now - lastUiFlushMs >= SPECTRUM_FOOTER_NUMBER_THROTTLE_MS) {
            lastUiFlushMs = now
            lastFreqHz = raw
        }
    }

    // ---- 绘制样式 Paints ----
    val contentPaint by remember { mutableStateOf(Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT; typeface = Typeface.MONOSPACE; fontFeatureSettings = "tnum" }) }
    val highlightStrokePaint by remember {
        mutableStateOf(
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textAlign = Paint.Align.CENTER
            }
        )
    }

    if (info == null) {
        // An empty Box keeps the modifier's layout when there is no info.
        Box(modifier)
        return
    }

    Box(
        modifier = modifier.drawWithCache {
            val textSizePx = textSizeSp.toPx()
            val color = textSecondaryColor.toArgb()
            contentPaint.textSize = textSizePx
            contentPaint.color = color
            highlightStrokePaint.textSize = textSizePx
            highlightStrokePaint.color = color
            // Before the first commit, the raw value is shown even if it fails the legality check.
            val freqHz = if (lastFreqHz > 0f) lastFreqHz else info.freqHz
            // Locale.US fixes the decimal point, so 440.04 prints as "440.0 Hz".
            val freqText = String.format(Locale.US, "%.1f Hz", freqHz)
            onDrawBehind {
                val canvas = drawContext.canvas.nativeCanvas
                // The ascent is negative and the descent positive, so this baseline centres the
                // glyphs vertically.
                val baseline = size.height / 2f - (contentPaint.ascent() + contentPaint.descent()) / 2f
                canvas.drawText(freqText, 0f, baseline, contentPaint)
            }
        }
    )
}

// 底部频率刷新的最小间隔（毫秒）
private const val SPECTRUM_FOOTER_NUMBER_THROTTLE_MS = 200L

/** 有限、为正，且按 0.1Hz 四舍五入后整数部分在 0..9999 内的频率。 */
private fun isLegal4DigitFreqHz(freqHz: Float): Boolean {
    if (!freqHz.isFinite() || freqHz <= 0f) return false
    // For example, 9999.96 rounds to 100000 tenths, giving 10000, which is rejected. 9999.94 gives
    // 9999, which is accepted.
    val integerHz = kotlin.math.round(freqHz * 10f).toInt() / 10
    return integerHz in 0 until 10000
}
