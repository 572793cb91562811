/*
 * Draws a scrolling spectrogram heatmap in Compose. The composable sets up pixel staging buffers,
 * scratch arrays and colour tables, then runs two coroutines. The first ticks on every display
 * frame and publishes the frame time two ways: to an atomic that the producer reads, and to a
 * state value that redraws the canvas. The second runs
 * SpectrogramRenderer.produceSpectrogramColumns on Dispatchers.Default and hands it all those
 * buffers. The Canvas passes the heatmapBitmap and heatmapWriteX collected from TunerViewModel,
 * plus the timing values, to drawSpectrogramFrame.
 */
package com.dormerex.NewTuner.ui.components

import android.graphics.Rect
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import com.dormerex.NewTuner.ui.tuner.TunerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.CRC32
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
private fun SpectrogramCanvas(
    modifier: Modifier,
    bins: Int,
    historyLength: Int,
    fps: Int,
    minDb: Float,
    maxDb: Float,
    isLogFrequency: Boolean,
    minFrequency: Float,
    colorExponent: Float,
    backgroundColor: Color,
    textColor: Color,
    sampleRateState: AtomicInteger,
    tunerViewModel: TunerViewModel,
    isResumed: Boolean
) {
    // Darkness comes from the background colour's luminance being below 0.5, so it follows
    // whatever colour scheme is in effect.
    val isDarkTheme = MaterialTheme.colorScheme.background.luminance() < 0.5f

    // Packs both colour values and the theme flag into one key. The palette, neutral gray and LUT
    // below are rebuilt only when one of them changes.
    val colorInputs = remember(textColor,
        backgroundColor,
        isDarkTheme) { Triple(textColor.value, backgroundColor.value, isDarkTheme) }
    // These are unkeyed state holders passed to the producer as producerErrorCount and
    // lastProducerErrLogMs, so they outlive producer restarts.
    val producerErrCount = remember { mutableStateOf(0) }
    val lastProducerErrLogMs = remember { mutableStateOf(0L) }

    // 1. Object Buffers
    val unsafePixelBufs = remember(bins) {
        Array(3) {
            // Each direct buffer holds one 4-byte int per bin. There are three per pool, matching
            // the stagingPoolSize = 3 passed to the producer.
            ByteBuffer.allocateDirect(bins * 4)
                .order(ByteOrder.nativeOrder())
        }
    }
    // asIntBuffer returns views over the same memory as unsafePixelBufs, so a write through either
    // is visible in the other. Native byte order keeps the int values unswapped.
    val intPixelBufs = remember(bins) { Array(3) { unsafePixelBufs[it].asIntBuffer() } }
    val tileBufs = remember(bins) {
        Array(3) { IntArray(bins) }
    }
    val heatmapBitmap by tunerViewModel.heatmapBitmap.collectAsState()
    val writeX by tunerViewModel.heatmapWriteX.collectAsState()

    // 2. Frame Timing State
    val lastFrameNsRef = remember { AtomicLong(0L) }
    val lastFedNsRef = remember { AtomicLong(0L) }
    var frameTickNs by remember { mutableStateOf(0L) }

    // 3. Palette & Gamma Construction
    val paletteStops = remember(colorInputs) {
        val base = backgroundColor.copy(alpha = 1f).toArgb()
        val acc = textColor.copy(alpha = 1f).toArgb()
        themeStopsForMode(
            base,
            acc,
            isDarkTheme
        )
    }
    val paletteRgb = remember(colorInputs) { gradientRgbFromStops(paletteStops, 1024) }
    val neutralGray = remember(colorInputs) { neutralGrayForBackground(backgroundColor, isDarkTheme) }

    // ARGB lookup: blends from the neutral gray towards the palette colour while alpha rises with intensity.
    val lut = remember(colorInputs) {
        val table = IntArray(4096)
        val last = paletteRgb.size - 1
        for (i in 0 until 4096) {
            // For i = 2048, t ≈ 0.5001, the palette index is (1023 × 0.5001).toInt() = 511 and
            // alpha is (127.53 + 0.5).toInt() = 128. i = 0 is fully transparent, and i = 4095
            // takes the last palette entry at alpha 255.
            val t = i.toFloat() / 4095
            val rgb = mixRgb(neutralGray, paletteRgb[(last * t).toInt().coerceIn(0, last)] and 0xFFFFFF, t)
            table[i] = ((t * 255f + 0.5f).toInt().coerceIn(0, 255) shl 24) or rgb
        }
        table
    }

    val compiledBinMapK0 = remember(bins) { IntArray(bins) }
    val compiledBinMapK1 = remember(bins) { IntArray(bins) }
    val compiledBinPxReady = remember { mutableStateOf(false) }
    val lastConfigSig = remember { mutableStateOf(Long.MIN_VALUE) }
    // These scratch arrays have no key, so they live as long as the composable and every restarted
    // producer reuses them. 8193 entries in blocks of 8 need ceil(8193 / 8) = 1025 peak slots,
    // which is u8BlockCount.
    val fftU8Scratch = remember { ByteArray(8193) }
    val fftMagLin = remember { FloatArray(8193) }
    val fftMagDbScratch = remember { FloatArray(8193) }
    val u8BlockCount = remember { 1025 }
    val fftU8PeakScratch = remember { IntArray(u8BlockCount) }
    val lastFrameKeyState = remember { mutableStateOf(0L) }
    val lastFrameSigState = remember { mutableStateOf(0) }
    val crc32State = remember { CRC32() }
    val snapGammaLut = remember(colorExponent) {
        // The exponent is floored at 0.01 because at 0 every entry would be 1, since pow(x, 0) =
        // 1. Entry k is (k / 1023)^gamma, so with gamma 2, entry 511 is about 0.2495.
        val gamma = colorExponent.coerceAtLeast(0.01f)
        FloatArray(1024) {
            (it.toFloat() / (1024 - 1)).pow(gamma)
        }
    }
    // Nanoseconds per column: 60 fps gives 16_666_666 ns. max(1, fps) stops an fps of 0 or below
    // from dividing by zero and yields one column per second.
    val columnPeriodRef = remember(fps) { 1_000_000_000L / max(1, fps).toLong() }
    val blankCol = remember(bins) { FloatArray(bins) { 0f } }
    val snapCol = remember(bins) { FloatArray(bins) { 0f } }
    val snapValid = remember { mutableStateOf(false) }
    val renderCol = remember(bins) { FloatArray(bins) { 0f } }

    LaunchedEffect(isResumed) {
        if (!isResumed) return@LaunchedEffect
        // Both frame-time holders restart at 0 on every resume, before the first frame arrives.
        lastFrameNsRef.set(0L)
        frameTickNs = 0L
        while (isActive && isResumed) {
            // withFrameNanos suspends until the next frame. Writing frameTickNs, which the Canvas
            // lambda reads, invalidates the drawing so it redraws once per frame. A change to
            // isResumed cancels this loop.
            val now = withFrameNanos { it }
            lastFrameNsRef.set(now)
            frameTickNs = now
        }
    }

    LaunchedEffect(
        bins,
        historyLength,
        fps,
        minDb,
        maxDb,
        isLogFrequency,
        minFrequency,
        colorExponent,
        isResumed,
        colorInputs
    ) {
        if (!isResumed) return@LaunchedEffect
        val lastVsyncNs = 0L
        lastFedNsRef.set(0L)
        val fftN = 4096

        // The column period in whole milliseconds: 16_666_666 ns becomes 16 by integer division,
        // floored at 1.
        val colToMsLocal = (columnPeriodRef / 1_000_000L).toFloat().coerceAtLeast(1f)
        val smoothingAlpha = 0.85f

        // Release blend factor from the elapsed milliseconds, with the time constant scaled by FFT size.
        fun releaseAlphaForFft(dtMs: Float, fftSize: Int): Float {
            // With fftSize 4096, tau is 0.1, and a 16 ms step gives 1 − e^(−160), which clamps to
            // 0.88. fftSize 1024 gives a factor of 4, clamped to 1.6, so tau is 0.16. The result
            // always lies in 0.15..0.88.
            val tau = (4096f / fftSize).coerceIn(0.25f, 1.6f) * 0.1f
            return (1f - exp(-dtMs / tau)).coerceIn(0.15f, 0.88f)
        }

        // Runs the producer off the main thread. Because this effect is keyed on every
        // configuration input, any change cancels the producer and starts a new one with the
        // current buffers and tables.
        withContext(Dispatchers.Default) {
            SpectrogramRenderer.produceSpectrogramColumns(
                isResumed = isResumed, fftU8Scratch = fftU8Scratch,
                fftU8ScratchSize = 8193,
                fftMagLin = fftMagLin, fftMagDbScratch = fftMagDbScratch,
                fftN = fftN, sampleRateState = sampleRateState,
                isLogFrequency = isLogFrequency, minFrequency = minFrequency, bins = bins,
                minDb = minDb, u8BlockSize = 8, fftU8PeakScratch = fftU8PeakScratch,
                snapCol = snapCol, compiledBinMapK0 = compiledBinMapK0,
                compiledBinMapK1 = compiledBinMapK1, colorExponent = colorExponent,
                lastFrameNsAtomic = lastFrameNsRef, lastVsyncNs = lastVsyncNs,
                lastFedNsRef = lastFedNsRef, columnPeriodRef = columnPeriodRef,
                producerThreadName = "SpectrogramHeatmap/Canvas",
                lastFrameKey = lastFrameKeyState,
                crc32 = crc32State, lastFrameSig = lastFrameSigState,
                compiledBinMapReady = compiledBinPxReady, lastConfigSig = lastConfigSig,
                snapValid = snapValid, gammaLutSize = 1024, snapGammaLut = snapGammaLut,
                colToMsLocal = colToMsLocal,
                blankCol = blankCol, renderCol = renderCol,
                smoothingAlpha = smoothingAlpha, stagingPoolSize = 3,
                tileBufs = tileBufs, intPixelBufs = intPixelBufs, unsafePixelBufs = unsafePixelBufs,
                lut = lut, tunerViewModel = tunerViewModel,
                producerErrorCount = producerErrCount,
                lastProducerErrLogMs = lastProducerErrLogMs,
                releaseAlphaForFft = ::releaseAlphaForFft
            )
        }
    }

    // Tile blitter rects, reused across frames
    val src = remember { Rect() }
    val dst = remember { Rect() }
    val srcF = remember { RectF() }
    val dstF = remember { RectF() }

    // 8. Draw Lambda
    Canvas(modifier = modifier) {
        // Hands over the collected bitmap and write column, the atomic frame and feed times, the
        // column period and the reused rects. This draw scope is passed last.
        drawSpectrogramFrame(
            historyLength,
            lastFrameNsRef,
            lastFedNsRef,
            columnPeriodRef,
            frameTickNs,
            heatmapBitmap,
            writeX,
            src,
            bins,
            srcF,
            dst,
            dstF,
            this
        )
    }
}
