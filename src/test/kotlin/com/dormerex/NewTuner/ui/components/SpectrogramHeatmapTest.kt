/*
 * Feeds a 1 kHz sine into the native analyser and runs the spectrogram column producer against a
 * real TunerViewModel, then checks that the loudest pixel in the newest heatmap column sits on the
 * row a log frequency axis gives 1 kHz. The order matters: the view model's surface is made first,
 * the analyser is configured and enabled, and samples are pushed before the producer starts. The
 * producer is then polled through heatmapWriteX and cancelled before any pixel is read. The
 * analyser is stopped in finally, whether the assertions pass or fail.
 */
package com.dormerex.NewTuner.ui.components

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.ui.tuner.TunerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.CRC32
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.sin

// Needs libNewTunerNative.so on java.library.path (target/native in the Maven build).
@RunWith(RobolectricTestRunner::class)
class SpectrogramHeatmapTest {
    @Test
    fun toneInTheAnalyserIsWrittenIntoHeatmapColumnsAtItsRow() = runBlocking {
        val vm = TunerViewModel(ApplicationProvider.getApplicationContext<Application>())
        val bins = 64
        // The test later reads pixels at rows 0 until bins, so this bitmap must have at least 64
        // rows.
        vm.ensureHeatmapSurface(32, bins, true)
        NativeBridge.setAnalysisSampleRate(48000)
        NativeBridge.setFftSize(4096)
        NativeBridge.setSpectrumDbfs(true)
        NativeBridge.setSpectrumFloorDb(-90f)
        NativeBridge.enableQuantizedU8(true)
        NativeBridge.setAnalyzerEnabled(true)
        try {
            // 24000 samples at 48 kHz is half a second of tone at amplitude 0.5, which covers
            // about 5.9 windows of 4096 points.
            val tone = FloatArray(24000) { (0.5 * sin(2 * PI * 1000.0 * it / 48000)).toFloat() }
            // 24000 is a multiple of 480, so every slice stays in bounds: 50 pushes of 10 ms each.
            for (off in tone.indices step 480) NativeBridge.pushAudioSamples(tone.copyOfRange(off, off + 480), 480)
            // Each direct buffer holds one Int per bin (64 × 4 = 256 bytes) in native order, so
            // the asIntBuffer views passed below write the same bytes.
            val staging = Array(3) { ByteBuffer.allocateDirect(bins * 4).order(ByteOrder.nativeOrder()) }
            // The LUT's alpha is the level, so the brightest row has the highest alpha.
            val producer = launch(Dispatchers.Default) {
                // The colour table has 4096 entries with RGB fixed at white and alpha = index /
                // 16, so index 0 gives alpha 0 and index 4095 gives 255. The last lambda returns
                // 0.5f for any input.
                SpectrogramRenderer.produceSpectrogramColumns(
                    true, ByteArray(8193), 8193, FloatArray(8193), FloatArray(8193), 4096, AtomicInteger(48000),
                    true, 20f, bins, -90f, 8, IntArray(1025), FloatArray(bins), IntArray(bins), IntArray(bins), 1f,
                    AtomicLong(), 0L, AtomicLong(), 10_000_000L, "test", mutableStateOf(0L), CRC32(), mutableStateOf(0),
                    mutableStateOf(false), mutableStateOf(0L), mutableStateOf(false), 1024, FloatArray(1024) { it / 1023f },
                    10f, FloatArray(bins), FloatArray(bins), 0.85f, 3, Array(3) { IntArray(bins) },
                    Array(3) { staging[it].asIntBuffer() }, staging, IntArray(4096) { ((it / 16) shl 24) or 0xFFFFFF },
                    vm, mutableStateOf(0), mutableStateOf(0L), { _, _ -> 0.5f }
                )
            }
            // Waits up to about 3 s (300 × 10 ms) for at least 8 columns; once that count is
            // reached the loop runs out without sleeping, and a timeout is left for the assertions
            // to catch.
            for (i in 0 until 300) if (vm.heatmapWriteX.value < 8) delay(10)
            // Cancelling and joining first means no column is being written while the bitmap is
            // read.
            producer.cancelAndJoin()
            val bmp = vm.heatmapBitmap.value!!
            // The newest column is taken as the one just before heatmapWriteX, which is why at
            // least one write is awaited.
            val x = vm.heatmapWriteX.value - 1
            // ushr keeps the alpha byte unsigned, so alpha above 127 does not compare as negative.
            val loudestRow = (0 until bins).maxBy { bmp.getPixel(x, it) ushr 24 }
            // Log rows over 20..20000 Hz with the lowest at the bottom: 1 kHz is band 36 of 64.
            assertEquals(bins - 1 - ln(50.0) / ln(1000.0) * bins, loudestRow.toDouble(), 1.5)
        } finally {
            // Runs even when an assertion throws.
            NativeBridge.stopAnalyzerOnly()
        }
    }
}
