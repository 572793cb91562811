/*
 * Checks that the tuner view model turns stored settings and detected pitches into the displayed
 * reading. One test writes A4, transposition, temperament offsets and notation to DataStore, then
 * feeds onPitchDetected directly; another checks notation parsing and note spellings as pure
 * functions; the third runs real detection on a sine wave supplied through Robolectric's
 * AudioRecord shadow. waitFor polls its condition, advancing the main looper by 30 ms of virtual
 * time and sleeping 10 ms of real time between checks, and fails once 10 seconds of wall time have
 * passed.
 */
package com.dormerex.NewTuner.ui.tuner

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.services.NotationKey
import com.dormerex.NewTuner.services.getDisplayNote
import com.dormerex.NewTuner.services.parseNotationKey
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TunerPitchTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // idleFor moves the paused main looper's clock so delayed posts run; the sleep gives
            // background threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
            Thread.sleep(10)
        }
    }

    /**
     * Clears the audio source so no later test reads this class's sine wave.
     */
    @After fun tearDown() = ShadowAudioRecord.clearSource()

    @Test
    fun settingsForA4TransposeAndTemperamentOffsetReachTheReading() {
        runBlocking {
            app.appDataStore.edit {
                it[PrefKeys.A4_HZ] = 442
                it[PrefKeys.TRANSPOSE_SEMITONES] = 2
                it[PrefKeys.TEMPERAMENT] = "固定音分"
                // Builds a 12-entry array of quoted strings, with "10" at index 9 (A's slot) and
                // "0" elsewhere.
                it[PrefKeys.CENTS_OFFSETS] = List(12) { i -> if (i == 9) "\"10\"" else "\"0\"" }.joinToString(",", "[", "]")
                it[PrefKeys.NOTATION] = NotationKey.SOLF_SHARP.name
            }
        }
        val vm = TunerViewModel(app)
        vm.attachContext(app)
        // Settings load asynchronously after attachContext, so the test waits until all four
        // values appear in the UI state.
        waitFor("settings") {
            vm.uiState.value.let { it.a4Hz == 442 && it.transposeSemitones == 2 && it.centsOffsets[9] == 10f && it.notationMode == NotationKey.SOLF_SHARP }
        }
        // Detected A4 at +12 cents: the +10 cent offset of A leaves +2; ideal = 442 Hz raised 10 cents.
        repeat(5) { vm.onPitchDetected("A", 4, 12f, 0.5f) }
        waitFor("title") { vm.uiState.value.displayBaseNote == "Sol" }
        val s = vm.uiState.value
        assertEquals("A", s.stableNote)
        assertEquals(2f, s.centsOffset, 0.01f)
        // Worked number: 442 × 2^(10/1200) ≈ 442 × 1.00579 ≈ 444.56 Hz.
        assertEquals(442f * 2f.pow(10f / 1200f), s.idealNoteFreqHz, 0.01f)
        // Transposed by 2: sounding A4 is written G4, shown in fixed-do as Sol.
        assertEquals(4, s.displayOctave)
    }

    @Test
    fun notationParsingFallsBackAndShowsEachSpelling() {
        assertEquals(NotationKey.EN, parseNotationKey("nonsense"))
        assertEquals("B♭", getDisplayNote("A#", NotationKey.EN))
        assertEquals("H", getDisplayNote("B", NotationKey.NE_SHARP))
        assertEquals("Di", getDisplayNote("Db", NotationKey.MOVABLE_DO_RAISED))
    }

    @Test
    fun microphoneToneReadsA4NearZeroCentsASharpToneReadsSharpAndSilenceReadsNone() {
        // These locals are captured by the source below, so changing hz or amplitude mid-test
        // changes the samples the detector reads next.
        var phase = 0.0
        var hz = 440.0
        var amplitude = 0.5
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInFloatArray(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInFloats) {
                    audioData[offsetInFloats + i] = (amplitude * sin(phase)).toFloat()
                    // At 48 kHz a 440 Hz tone advances about 0.0576 rad per sample; phase carries
                    // over between reads, so a frequency change causes no jump in the wave.
                    phase += 2 * PI * hz / 48_000
                }
                return sizeInFloats
            }
        })
        val vm = TunerViewModel(app)
        vm.startPitchDetection()
        try {
            waitFor("A4") {
                vm.uiState.value.let { it.stableNote == "A" && it.stableOctave == 4 && it.noteStableCount >= 4 }
            }
            val s = vm.uiState.value
            assertTrue("cents ${s.centsOffset}", abs(s.centsOffset) < 3f)
            assertEquals(440f, s.detectedFreqHz, 1f)
            // 440 × 2^(20/1200) ≈ 445.11 Hz, 20 cents above A4.
            hz = 440.0 * 2.0.pow(20.0 / 1200)
            waitFor("A4 +20 cents") { vm.uiState.value.let { it.stableNote == "A" && abs(it.centsOffset - 20f) < 3f } }
            amplitude = 0.0
            // Zero amplitude gives all-zero samples, for which the detected frequency must drop to
            // 0.
            waitFor("no pitch in silence") { vm.uiState.value.detectedFreqHz == 0f }
        } finally {
            // Runs even when a wait times out, so detection never outlives the test.
            vm.stopPitchDetection()
        }
    }
}
