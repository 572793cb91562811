/*
 * Sets the two metronome count keys to the given totals, overwriting previous values;
 * persistPlaybackCounters calls it inside DataStore.edit.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/** Apply playback counter mutations inside a preferences transaction. */
internal fun writePlaybackCounters(
    prefs: MutablePreferences,
    totalTimeMs: Long,
    totalBars: Int,
) {
    prefs[PrefKeys.METRONOME_COUNT_TIME_MS] = totalTimeMs
    prefs[PrefKeys.METRONOME_COUNT_BARS] = totalBars
}
