/*
 * Checks the spectrum chart's helpers against the native analyser and DataStore. A 1.5 kHz tone
 * pushed through the analyser must come back as the peak frequency readout and as the loudest of
 * 512 linear bars. The FFT size helper is checked for rounding and clamping. Spectrum settings are
 * written through SpectrumSettingsCollector and read back from the store. The heatmap's saved
 * scale and FFT size are loaded through SpectrogramHeatmapPrefsCollector, which must ignore a
 * stored size that is not among its options.
 */
package com.dormerex.NewTuner.ui.components

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.sin

// Needs libNewTunerNative.so on java.library.path (target/native in the Maven build).
@RunWith(RobolectricTestRunner::class)
class SpectrumChartTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun peakReadoutShowsThePushedToneAndBarsRiseAtIt() {
        // All analyser settings are made before it is enabled, and the samples are pushed after
        // that.
        NativeBridge.setAnalysisSampleRate(48000)
        NativeBridge.setFftSize(4096)
        NativeBridge.setSpectrumDbfs(true)
        NativeBridge.setSpectrumFloorDb(-90f)
        NativeBridge.setSpectrumBarCount(512)
        NativeBridge.setSpectrumBarScale(0)
        NativeBridge.setAnalyzerEnabled(true)
        try {
            val tone = FloatArray(24000) { (0.5 * sin(2 * PI * 1500.0 * it / 48000)).toFloat() }
            for (off in tone.indices step 480) NativeBridge.pushAudioSamples(tone.copyOfRange(off, off + 480), 480)
            val meta = FloatArray(3)
            // The helper must report success here; only meta[0] is read, as the peak frequency.
            assertTrue(getSpectrumPeakMetaSafe(meta))
            val text = formatDominantHzText(meta[0])
            assertTrue(text, text.endsWith(" Hz"))
            // The tolerance is 48000 / 4096 / 2 ≈ 5.86 Hz, half of one 11.72 Hz FFT bin.
            assertEquals(1500f, text.removeSuffix(" Hz").toFloat(), 48000f / 4096 / 2)
            // Linear bars over 20..20000 Hz: 1500 Hz falls in bar (1500 - 20) / 19980 * 512 = 37.
            val bars = ByteArray(512)
            // The count returned must match the 512 bars set above.
            assertEquals(512, NativeBridge.getSpectrumBars(bars))
            // Bars are bytes read as 0..255, so masking with 0xFF keeps levels above 127 from
            // turning negative.
            val loudest = bars.indices.maxBy { bars[it].toInt() and 0xFF }
            assertEquals(37f, loudest.toFloat(), 1f)
        } finally {
            NativeBridge.stopAnalyzerOnly()
        }
    }

    @Test
    fun fftSizeSnapsToTheNearestPowerOfTwoWithinRange() {
        // 3000 is 952 from 2048 and 1096 from 4096, so it goes down. 3072 lies exactly between
        // them and also goes down, while 3100 goes up. 10 is raised to 512 and 100000 is lowered
        // to 16384.
        assertEquals(2048, toPow2Clamped(3000))
        assertEquals(2048, toPow2Clamped(3072))
        assertEquals(4096, toPow2Clamped(3100))
        assertEquals(512, toPow2Clamped(10))
        assertEquals(16384, toPow2Clamped(100_000))
    }

    @Test
    fun spectrumAndHeatmapSettingsPersistAndAreReadBack() = runBlocking {
        // Enum settings are stored as their upper-case names; the two boolean fields are not read
        // back here.
        SpectrumSettingsCollector(ctx).emit(SixState(SpectrumScale.Line, 8192, false, true, ChartStyle.Area, -60f))
        val p = ctx.appDataStore.data.first()
        assertEquals("LINE", p[PrefKeys.SPECTRUM_SCALE_MODE])
        assertEquals(8192, p[PrefKeys.SPECTRUM_FFT_N])
        assertEquals("AREA", p[PrefKeys.SPECTRUM_CHART_STYLE])
        assertEquals(-60f, p[PrefKeys.SPECTRUM_FLOOR_DB_LAST])

        // The heatmap's scale flag and FFT size come back through its preferences collector;
        // a stored size outside the offered options is ignored.
        saveLogScale(ctx, false)
        saveFftN(ctx, mutableStateOf(2048))
        val scale = mutableStateOf(SpectrumScale.Log)
        val fftN = mutableStateOf(4096)
        val loaded = mutableStateOf(false)
        val options = listOf(512, 1024, 2048, 4096, 8192, 16384)
        // The collector writes what it loads into the states passed in and sets loaded once it has
        // run.
        val collector = SpectrogramHeatmapPrefsCollector(this, scale, options, fftN, mutableStateOf(-90f), loaded)
        collector.emit(ctx.appDataStore.data.first())
        assertEquals(SpectrumScale.Line, scale.value)
        assertEquals(2048, fftN.value)
        assertTrue(loaded.value)
        // 3000 is not in options, so the next emit must leave fftN at the 2048 loaded before.
        saveFftN(ctx, mutableStateOf(3000))
        collector.emit(ctx.appDataStore.data.first())
        assertEquals(2048, fftN.value)
        assertFalse(scale.value == SpectrumScale.Log)
    }
}
