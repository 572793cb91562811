/*
 * Shows a tappable captcha picture and reports each new code through a callback. The composable
 * keeps a random code in state. A tap replaces it, and an effect keyed on the code then redraws
 * the bitmap and passes the code to onNewCode. The bitmap is built in layers on a dark background:
 * faint dots, text drawn on a separate layer, speckles clipped to the glyphs, a sine mesh warp
 * that copies the text layer onto the main bitmap, then random curves and brighter dots on top.
 * Each draw takes a fresh clock seed, so the same code looks different every time.
 */
package com.dormerex.NewTuner.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.ui.utils.noRippleClick
import kotlin.random.Random

@Composable
fun CaptchaImage(
    modifier: Modifier = Modifier,
    length: Int = 4,
    onNewCode: (String) -> Unit
) {
    val density = LocalDensity.current
    // Pixel size of the 96x40 dp box, never below 96x40 px, so low-density screens still get
    // enough pixels for the glyphs.
    val w = with(density) { 96.dp.toPx() }.toInt().coerceAtLeast(96)
    val h = with(density) { 40.dp.toPx() }.toInt().coerceAtLeast(40)

    val code = remember { mutableStateOf(randomCaptchaText(length)) }
    // Keyed on the code, so a new code builds a fresh bitmap on recomposition; the effect below
    // then draws it once more with a new seed and overwrites it.
    val bmp = remember(code.value) { mutableStateOf(drawCaptchaBitmap(code.value, w, h)) }

    LaunchedEffect(Unit) { onNewCode(code.value) }
    LaunchedEffect(code.value) {
        bmp.value = drawCaptchaBitmap(code.value, w, h)
        onNewCode(code.value)
    }

    Image(
        bitmap = bmp.value.asImageBitmap(),
        contentDescription = "图形验证码",
        modifier = modifier
            .clip(MaterialTheme.shapes.small)
            .noRippleClick { code.value = randomCaptchaText(length) },
        contentScale = ContentScale.FillBounds
    )
}

/**
 * Draws len characters uniformly from the 32-symbol alphabet; len 0 yields an empty string.
 */
private fun randomCaptchaText(len: Int): String {
    val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // 去掉容易混淆的0/1/O/I
    return buildString {
        repeat(len) { append(chars[Random.nextInt(chars.length)]) }
    }
}

private fun drawCaptchaBitmap(
    code: String,
    width: Int,
    height: Int,
    distortion: Float = 0.68f,     // 扭曲强度 0..1
    noiseLevel: Float = 0.70f      // 噪点密度 0..1
): Bitmap {
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // Seeded from the clock rather than from the code, so redrawing one code gives a different
    // picture.
    val seed = System.nanoTime()
    val rnd = Random(seed)
    
    fun clamp(v: Float, lo: Float, hi: Float): Float = when {
        v < lo -> lo
        v > hi -> hi
        else -> v
    }

    // 背景
    val bg = Color.argb(255, 62, 62, 62)
    canvas.drawColor(bg)

    // 背景噪点（数量随噪点等级变化）
    run {
        // With width 96 and noise 0.7, 96/3.5*0.7 is about 19.2, giving 19 dots; the floor is
        // width/8, which is 12 here.
        val baseDots = (width / 3.5f * clamp(noiseLevel, 0f, 1f)).toInt().coerceAtLeast(width / 8)
        val p = Paint().apply {
            color = Color.argb(60, 255, 255, 255)
            strokeWidth = 1f
        }
        repeat(baseDots) {
            val x = rnd.nextInt(width).toFloat()
            val y = rnd.nextInt(height).toFloat()
            canvas.drawPoint(x, y, p)
        }
    }

    // 在离屏 bitmap 上绘制文字，随后整体网格扭曲
    val textLayer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val tCanvas = Canvas(textLayer)


    // 文本参数（字号 + 轻微随机间距）
    val textSize = height * 0.72f
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(255, 224, 224, 224)
        this.textSize = textSize
        style = Paint.Style.FILL
    }
    // Ascent is negative, so this baseline centres the ascent-to-descent box vertically; at height
    // 40 the text size is 28.8 px.
    val baseline = (height - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent)) / 2f
    // Splits the width into length+0.9 slots, about 19.6 px each for four characters in 96 px.
    val widthSlots = width / (code.length + 0.9f)
    val spacing = textSize * 0.10f
    val spacingJitter = textSize * 0.04f

    // 每字符随机旋转/缩放 + 水平倾斜（skew）
    var acc = 0
    code.forEach { ch ->
        val angle = (rnd.nextInt(29) - 14).toFloat()        // -14..14 度
        val scale = 0.96f + (rnd.nextFloat() * 0.10f)       // 0.96..1.06
        val xOffset = (rnd.nextFloat() - 0.5f) * (height * 0.04f)
        val yOffset = (rnd.nextFloat() - 0.5f) * (height * 0.03f)
        val skewX = (rnd.nextFloat() * 0.16f)
        val charSpacing = spacing + (rnd.nextFloat() - 0.5f) * spacingJitter
        tCanvas.save()
        // Each origin moves one slot right, minus a growing spacing pull: with spacing near 2.9
        // px, the first sits near x 11.8 and the second near 28.5 before jitter. The glyph is
        // scaled, then rotated, then skewed by -0.08..0.08, then translated.
        tCanvas.translate((widthSlots * (acc + 0.6f) - acc * charSpacing) + xOffset, baseline + yOffset)
        tCanvas.skew(skewX - 0.08f, 0f)
        tCanvas.rotate(angle)
        tCanvas.scale(scale, scale)
        tCanvas.drawText(ch.toString(), 0f, 0f, textPaint)
        tCanvas.restore()
        acc++
    }

    // 前景杂点（只画在文字上，透明度与灰度随机）
    run {
        // About 80 speckles at width 96 and noise 0.7 (53.3*1.5), with at least width/3.
        val baseSpeckles = (width / 1.8f * (clamp(noiseLevel, 0f, 1f) + 0.8f) * 1.0f).toInt().coerceAtLeast(width / 3)
        val speckPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // SRC_ATOP paints only where the text layer is already opaque, so speckles must come
            // after the text and land only on glyphs.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
            strokeWidth = 1f
        }
        repeat(baseSpeckles) {
            val x = rnd.nextInt(width).toFloat()
            val y = rnd.nextInt(height).toFloat()
            val a = 60 + rnd.nextInt(60)
            // 深灰色
            val gray = 20 + rnd.nextInt(35)
            speckPaint.color = Color.argb(a, gray, gray, gray)
            val kind = rnd.nextFloat()
            // About 15% become short near-horizontal scratches; the rest are dots with radius
            // 0.008h to 0.023h.
            if (kind < 0.15f) {
                // 短划痕
                speckPaint.strokeWidth = 1f
                val len = 1.5f + rnd.nextFloat() * 1.0f
                tCanvas.drawLine(x - len, y, x + len, y + (rnd.nextFloat() - 0.5f) * 1.6f, speckPaint)
            } else {
                // 小圆点
                tCanvas.drawCircle(x, y, 0.008f * height + (rnd.nextFloat() * (0.015f * height)), speckPaint)
            }
        }
        speckPaint.xfermode = null
    }

    // 使用网格做正弦形变（同时影响笔画与像素）
    run {
        val columns = 16
        val rows = 8
        // A 16x8 grid has 17x9 vertices, each stored as an x,y pair, which gives 306 floats in the
        // row order drawBitmapMesh reads.
        val verts = FloatArray((columns + 1) * (rows + 1) * 2)
        val dRaw = clamp(distortion, 0f, 1f)
        // At distortion 0.68 and size 96x40, ampY is about 3.0 px and ampX about 2.1 px; 2.22
        // vertical and 1.55 horizontal waves span the box.
        val ampY = height * (0.03f + 0.065f * dRaw)  // 垂直幅度
        val ampX = width * (0.008f + 0.02f * dRaw)  // 水平幅度
        val freqY = 1.2f + dRaw * 1.5f
        val freqX = freqY * 0.7f
        val phase = rnd.nextFloat() * 6.2831855f
        var idx = 0
        for (j in 0..rows) {
            val y = (height * j).toFloat() / rows
            for (i in 0..columns) {
                val x = (width * i).toFloat() / columns
                // Vertical shift depends on x and horizontal shift on y, so rows become waves and
                // columns sway, both sharing one random phase.
                val dy = ampY * kotlin.math.sin(freqY * (2 * Math.PI) * (x / width) + phase)
                val dx = ampX * kotlin.math.sin(freqX * (2 * Math.PI) * (y / height) + phase)
                verts[idx++] = x + dx.toFloat()
                verts[idx++] = y + dy.toFloat()
            }
        }
        // Alpha 220 lets the background show slightly through the warped text; filtering smooths
        // the stretched pixels.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { alpha = 220; isFilterBitmap = true }
        canvas.drawBitmapMesh(textLayer, columns, rows, verts, 0, null, 0, paint)
    }

    // 随机三条曲线（在扭曲后叠加）
    if (noiseLevel > 0.10f) {
        // Skipped when the unclamped noiseLevel is 0.10 or less. Only the first curve is dashed,
        // thicker and most opaque. Each runs edge to edge with its ends in the middle 28%–72% of
        // the height.
        repeat(3) { idxCurve ->
            val curveColor = Color.argb(if (idxCurve == 0) 110 else if (idxCurve == 1) 90 else 75,
                70 + rnd.nextInt(150), 70 + rnd.nextInt(150), 70 + rnd.nextInt(150))
            val paintCurve = Paint().apply {
                color = curveColor
                strokeWidth = if (idxCurve == 0) 1.4f else 1.1f
                style = Paint.Style.STROKE
                isAntiAlias = true
                if (idxCurve == 0) pathEffect = DashPathEffect(floatArrayOf(7f, 7f), rnd.nextFloat() * 10)
            }
            val path = Path()
            val startY = height * (0.28f + rnd.nextFloat() * 0.44f)
            path.moveTo(0f, startY)
            path.quadTo(width * 0.25f, rnd.nextFloat() * height, width * 0.5f, rnd.nextFloat() * height)
            path.quadTo(width * 0.75f, rnd.nextFloat() * height, width.toFloat(), height * (0.28f + rnd.nextFloat() * 0.44f))
            canvas.drawPath(path, paintCurve)
        }
    }

    // 额外背景细噪点（数量随噪点等级变化）
    run {
        // Capped at width/4 rather than floored, giving 11 dots at width 96 and noise 0.7; drawn
        // last at alpha 130, so they sit above the text and curves.
        val extra = (width / 6f * clamp(noiseLevel, 0f, 1f)).toInt().coerceAtMost(width / 4)
        val p = Paint().apply { color = Color.argb(130, 255, 255, 255); strokeWidth = 1f }
        repeat(extra) {
            val x = rnd.nextInt(width).toFloat()
            val y = rnd.nextInt(height).toFloat()
            canvas.drawPoint(x, y, p)
        }
    }

    // The text layer is freed only after the mesh draw, its last use; the returned bitmap is left
    // for the caller.
    textLayer.recycle()
    return bmp
}
