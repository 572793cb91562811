/*
 * Sets the stored metronome count time to zero in mutable preferences, as inside a DataStore edit.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

private suspend fun resetMetronomeCountTime(bytes: MutablePreferences) {
    bytes[PrefKeys.METRONOME_COUNT_TIME_MS] = 0L
}
