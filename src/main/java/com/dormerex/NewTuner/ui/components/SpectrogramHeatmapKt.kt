/*
 * Renders a one-line status footer with frequency, A4 reference, transpose and temperament labels,
 * and also provides small logarithm helpers. The composable keeps the last in-range frequency in
 * remembered state. Inside drawWithCache it lays out the four labels and three dot separators on
 * an offscreen bitmap the size of the Spacer, then draws that bitmap behind the content. Text size
 * comes from the available height, the row is centered horizontally, and it is shrunk uniformly
 * when too wide; a null info draws nothing.
 */
package com.dormerex.NewTuner.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
internal fun SpectrumChartLikeFooter(
    modifier: Modifier = Modifier,
    info: SpectrumFooterInfo?,
) {
    // Returning before any remember call means the remembered state below is only created once
    // info is non-null.
    if (info == null) return

    val textSize = 12.sp
    val textColor = Color.White.copy(alpha = 0.86f)

    // 优先使用最近一次合法频率
    var lastGoodFreqHz by remember { mutableStateOf(0f) }

    // Accepts only finite values in (0, 10000), so the integer part never exceeds four digits once
    // padded below.
    fun isLegal4DigitFreqHz(hz: Float): Boolean =
        hz.isFinite() && hz > 0f && hz < 10_000f

    // Runs during composition; an out-of-range reading leaves the previously stored good value in
    // place.
    if (isLegal4DigitFreqHz(info.freqHz)) lastGoodFreqHz = info.freqHz

    // Paints are created once and kept across recompositions; their 44f text size is always
    // overwritten with fontPx before any text is measured or drawn.
    val labelPaint by remember {
        mutableStateOf(
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.textSize = 44f
            }
        )
    }
    val separatorPaint by remember {
        mutableStateOf(
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.textSize = 44f
            }
        )
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.35f))
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Spacer(
            modifier = Modifier
                .fillMaxSize()
                .drawWithCache {
                    val totalW = size.width
                    val totalH = size.height
                    val bmpW = totalW.roundToInt()
                    val bmpH = totalH.roundToInt()
                    // Bitmap.createBitmap rejects a zero width or height, so an empty layout draws
                    // nothing instead.
                    if (bmpW <= 0 || bmpH <= 0) {
                        return@drawWithCache onDrawBehind { }
                    }

                    // 先绘制到离屏位图，再整体贴图
                    val bitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)
                    bitmap.eraseColor(0)
                    val canvas = Canvas(bitmap)

                    val availH = (totalH - 0f).coerceAtLeast(0f)
                    // Caps the font at 70% of the row height, e.g. a 20px-tall row limits text to
                    // 14px even when 12sp converts to more.
                    val fontPx = min(textSize.toPx(), 0.7f * availH)
                    labelPaint.color = textColor.toArgb()
                    labelPaint.textSize = fontPx
                    separatorPaint.color = textColor.toArgb()
                    separatorPaint.textSize = fontPx

                    val sep = "·"
                    val sepW = separatorPaint.measureText(sep)
                    val pad = labelPaint.measureText(" ") / 2f
                    // Each separator slot is the dot width plus half a space of padding on each
                    // side.
                    val sepSlotW = pad * 2f + sepW // sep 两侧各 pad

                    val freqText = "频率：" + run {
                        val hz = lastGoodFreqHz
                        val useHz = when {
                            hz > 0f && isLegal4DigitFreqHz(hz) -> hz
                            isLegal4DigitFreqHz(info.freqHz) -> info.freqHz
                            else -> Float.NaN
                        }
                        if (!useHz.isFinite() || useHz <= 0f) {
                            "0000.0Hz"
                        } else {
                            // 强制 1 位小数
                            val tenths = kotlin.math.round(useHz * 10f).toInt()
                            // Example: 440.04 Hz rounds to 4400 tenths, giving integer part 440
                            // and fraction 0, which pads to 0440.0Hz.
                            val intPart = tenths / 10
                            val fracPart = kotlin.math.abs(tenths % 10)
                            // 4 位整数：补齐到 4 位
                            val intStr = intPart.toString()
                            val padded = intStr.padStart(4, '0')
                            "${padded}.${fracPart}Hz"
                        }
                    }

                    val a4Text = "A4：${info.a4Hz}Hz"

                    val transposeText =
                        if (info.transposeLabel.isBlank()) "移调：+0" else info.transposeLabel

                    val centsText = "音律：${
                        if (info.centsModeLabel.isBlank()) "—" else info.centsModeLabel
                    }"

                    val freqW = labelPaint.measureText(freqText)
                    val a4W = labelPaint.measureText(a4Text)
                    val transW = labelPaint.measureText(transposeText)
                    val centsW = labelPaint.measureText(centsText)

                    // Unscaled width of all four labels plus three separator slots; the cursor
                    // positions below are all computed in this unscaled space.
                    val natural = freqW + a4W + transW + centsW + sepSlotW * 3f

                    // 只允许缩小，不放大
                    val scale = min(1f, totalW / natural)

                    val fm = labelPaint.fontMetrics
                    // Ascent is negative, so subtracting the mean of ascent and descent places the
                    // baseline where the glyph box is vertically centered in the row.
                    val centerY = availH / 2f + 0f - (fm.ascent + fm.descent) / 2f

                    if (scale < 1f) {
                        canvas.save()
                        // Scaling around the row center keeps the centered layout centered.
                        // Example: width 300 and natural 400 give scale 0.75; x starts at -50,
                        // which maps to 150 + (-200 × 0.75) = 0, the left edge.
                        canvas.scale(scale, scale, totalW * 0.5f, centerY)
                    }

                    var x = totalW * 0.5f - (natural / 2f)

                    // 对齐到像素中心
                    fun snap(v: Float): Float = floor(v) + 0.5f

                    // Draws at the snapped position, then advances the shared cursor x by the
                    // measured width, so the call order below fixes the left-to-right order.
                    fun drawSegment(text: String, w: Float) {
                        canvas.drawText(text, snap(x), centerY, labelPaint)
                        x += w
                    }

                    fun drawSeparator() {
                        x += pad
                        canvas.drawText(sep, snap(x + sepW / 2f), centerY, separatorPaint)
                        x += sepW + pad
                    }

                    // 频率
                    drawSegment(freqText, freqW)
                    drawSeparator()
                    // A4
                    drawSegment(a4Text, a4W)
                    drawSeparator()
                    // 移调
                    drawSegment(transposeText, transW)
                    drawSeparator()
                    // 音律
                    drawSegment(centsText, centsW)

                    if (scale < 1f) {
                        // Restores only when save ran, keeping save and restore balanced.
                        canvas.restore()
                    }

                    // The bitmap is built once per cache pass and reused by each draw until the
                    // size or state read in this block changes.
                    val image = bitmap.asImageBitmap()
                    onDrawBehind {
                        drawImage(image)
                    }
                }
        )
    }
}

/**
 * Float shorthand for the natural logarithm.
 */
private fun ln(x: Float): Float = kotlin.math.ln(x)

// base 为 10 时走 log10；可传入预先算好的 ln(base)
private fun log(x: Float, base: Float, ln2: Float? = null): Float {
    // Base 10 short-circuits to log10; other bases divide natural logs, using ln2 when given so a
    // repeated base skips recomputing its log, e.g. log(8f, 2f) gives 3.
    if (base == 10f) {
        return kotlin.math.log10(x)
    }
    return kotlin.math.ln(x) / (ln2 ?: kotlin.math.ln(base))
}
