/*
 * Merges elapsed-time and bar deltas into the stored metronome counters inside a preferences edit.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences

import com.dormerex.NewTuner.data.PrefKeys

// Adds the deltas to the stored counters with saturation; writes only keys whose value changed.
internal fun MutablePreferences.flushDeltaCounts(
    deltaMs: Long,
    deltaBars: Int,
) {
    val oldMs0 = this[PrefKeys.METRONOME_COUNT_TIME_MS] ?: 0L
    val oldBars0 = this[PrefKeys.METRONOME_COUNT_BARS] ?: 0
    val oldMs = MetronomeCountLimits.clampTimeMs(oldMs0)
    val oldBars = MetronomeCountLimits.clampBars(oldBars0)
    // The third argument is the bound passed to each saturating add: 3599999000 ms for time,
    // 999999 for bars.
    val newMs = MetronomeCountLimits.satAddLong(oldMs, deltaMs, 3599999000L)
    val newBars = MetronomeCountLimits.satAddInt(oldBars, deltaBars, 999999)
    // The new value is compared with the raw stored value, not the clamped one, so a value changed
    // only by clamping is still written.
    if (newMs != oldMs0) this[PrefKeys.METRONOME_COUNT_TIME_MS] = newMs
    if (newBars != oldBars0) this[PrefKeys.METRONOME_COUNT_BARS] = newBars
}
