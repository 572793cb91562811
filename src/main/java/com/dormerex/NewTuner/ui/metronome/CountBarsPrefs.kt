/*
 * Stores the bar-count target after MetronomeCountLimits.clampBars; prefsToStoreState applies the
 * same clamp when reading.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/** DataStore：小节数限制模式。 */
internal fun writeCountBarsPrefs(preferences: MutablePreferences, bars: Int) {
    preferences[PrefKeys.METRONOME_COUNT_BARS] = MetronomeCountLimits.clampBars(bars)
}
