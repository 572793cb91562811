/*
 * Removes viewModel.LEGACY_TAP_BPM_KEY from the mutable preferences passed in, as inside a
 * DataStore edit.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences

private class RemoveLegacyTapBpmKey(private val viewModel: MetronomeViewModel) {
    suspend fun invoke(prefs: MutablePreferences) {
        prefs.remove(viewModel.LEGACY_TAP_BPM_KEY)
    }
}
