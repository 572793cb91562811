/*
 * Checks that the tuner screen composes with the microphone permission denied and that the
 * reference tone starts and stops with its toggle at the chosen note. View model calls run inside
 * runOnIdle, and the shared audio object's isPlaying flag is polled for each change.
 */
package com.dormerex.NewTuner.ui.tuner

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.audio.sharedRefToneAudio
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TunerScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun pageShowsAndReferenceToneFollowsTheToggleAtTheChosenNote() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // No microphone here: the page asks for it and runs without pitch detection.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // Clearing the store keeps settings left by other tests from changing the expected
        // frequency.
        runBlocking { app.appDataStore.edit { it.clear() } } // default settings: A4 = 440 Hz, equal temperament
        // Scoped to the activity, so the screen and the test share this one instance.
        val vm = ViewModelProvider(compose.activity)[TunerViewModel::class.java]
        compose.setContent { TunerScreen(viewModel = vm) }
        compose.runOnIdle {
            vm.onTabSelected(1)
            vm.onRefNoteChanged("E")
            vm.onRefOctaveChanged(2)
            vm.onRefTonePlayToggled(true)
        }
        compose.waitUntil(5_000) { sharedRefToneAudio.isPlaying }
        // E2 lies 29 semitones below A4: 440 × 2^(-29/12) ≈ 82.41 Hz.
        assertEquals(82.41f, vm.refToneFreqHz(), 0.01f)
        compose.runOnIdle { vm.onRefTonePlayToggled(false) }
        compose.waitUntil(5_000) { !sharedRefToneAudio.isPlaying }
    }
}
