/*
 * Checks the native pitch detectors and the spectrum analyser against synthetic sine waves of
 * amplitude 0.5. The first test runs each of the three detectors over two sample rates, two
 * lengths and three frequencies, and also expects silence to give no pitch. The second test
 * configures the analyser, pushes 480-sample blocks as capture would, and reads back the peak
 * frequency, level and SNR. It always stops the analyser afterwards.
 */
package com.dormerex.NewTuner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.sin

// Needs libNewTunerNative.so on java.library.path (target/native in the Maven build).
@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    /**
     * Sample i is 0.5·sin(2π·hz·i/sr), so every wave starts at zero phase.
     */
    private fun sine(hz: Double, sr: Int, n: Int): FloatArray =
        FloatArray(n) { (0.5 * sin(2 * PI * hz * it / sr)).toFloat() }

    @Test
    fun eachPitchDetectorFindsSinesWithinAFewCentsAndNothingInSilence() {
        val detectors = mapOf<String, (FloatArray, Int) -> Float>(
            "getPitch" to { a, sr -> NativeBridge.getPitch(a, sr) },
            "getPitchHighPrecision" to { a, sr -> NativeBridge.getPitchHighPrecision(a, sr) },
            "getPitchBasic" to { a, sr -> NativeBridge.getPitchBasic(a, sr) },
        )
        for ((name, detect) in detectors) {
            for (sr in intArrayOf(44100, 48000)) for (n in intArrayOf(2048, 4096)) {
                for (hz in doubleArrayOf(82.4, 440.0, 1000.0)) {
                    val f = detect(sine(hz, sr, n), sr)
                    // Cents = 1200·log2(f/hz), so reporting 441 Hz for 440 Hz gives about 3.9
                    // cents and fails. A non-positive result is mapped to NaN, and the f > 0f
                    // check rejects it first.
                    val cents = if (f > 0f) 1200.0 * ln(f / hz) / ln(2.0) else Double.NaN
                    assertTrue("$name: $hz Hz, sr=$sr, n=$n gave $f Hz", f > 0f && abs(cents) < 3.0)
                }
            }
            assertTrue("$name: silence must give no pitch", detect(FloatArray(4096), 48000) <= 0f)
        }
    }

    @Test
    fun analyserPeakMetaFindsPushedTone() {
        val sr = 48000
        val nfft = 4096
        NativeBridge.setAnalysisSampleRate(sr)
        NativeBridge.setFftSize(nfft)
        NativeBridge.setSpectrumDbfs(true)
        NativeBridge.setSpectrumFloorDb(-90f)
        NativeBridge.setAnalyzerEnabled(true)
        try {
            // Half a second of 1 kHz in 480-sample blocks, as the capture thread would push it.
            val tone = sine(1000.0, sr, sr / 2)
            // The 24_000 samples split into exactly 50 blocks of 480, so copyOfRange never runs
            // past the end.
            for (off in tone.indices step 480) {
                val block = tone.copyOfRange(off, off + 480)
                NativeBridge.pushAudioSamples(block, block.size)
            }
            val meta = FloatArray(3)
            assertEquals(1, NativeBridge.getSpectrumPeakMeta(meta))
            // The tolerance is half an FFT bin: 48000 / 4096 / 2 ≈ 5.86 Hz.
            assertEquals(1000f, meta[0], sr.toFloat() / nfft / 2)
            // Amplitude 0.5 is about -6 dBFS, far above the median bin.
            assertEquals(-6f, meta[1], 1.5f)
            assertTrue("snr ${meta[2]}", meta[2] > 40f)
            assertTrue(NativeBridge.getSpectrumFrameCounter() > 0)
        } finally {
            // Placed in finally, so a failed assertion still stops the analyser before the next
            // test uses the same native state.
            NativeBridge.stopAnalyzerOnly()
        }
    }
}
