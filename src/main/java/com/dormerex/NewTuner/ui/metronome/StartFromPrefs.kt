/*
 * Reads the stored metronome counters once, treats missing keys as zero, clamps them, and posts
 * them to the shared playback state as the session base.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.dormerex.NewTuner.data.PrefKeys

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal suspend fun startFromPrefs(ds: DataStore<Preferences>) {
    val prefs = ds.data.first()
    val baseMs = MetronomeCountLimits.clampTimeMs(prefs[PrefKeys.METRONOME_COUNT_TIME_MS] ?: 0L)
    val baseBars = MetronomeCountLimits.clampBars(prefs[PrefKeys.METRONOME_COUNT_BARS] ?: 0)

    // The launched update is not awaited, so this function can return before the base counts reach
    // the state.
    MetronomeBgPlayback.mainScope.launch {
        applyBaseCounts(baseMs = baseMs, baseBars = baseBars)
    }
}
