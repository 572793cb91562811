/*
 * Stores the time-count target in milliseconds after MetronomeCountLimits.clampTimeMs;
 * prefsToStoreState applies the same clamp on read.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/** DataStore：计时时长限制模式。 */
internal fun writeCountTimeMsPrefs(preferences: MutablePreferences, ms: Long) {
    preferences[PrefKeys.METRONOME_COUNT_TIME_MS] = MetronomeCountLimits.clampTimeMs(ms)
}
