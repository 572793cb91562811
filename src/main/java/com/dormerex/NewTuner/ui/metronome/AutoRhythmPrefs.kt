/*
 * Copies one set of auto-tempo settings into an open DataStore edit: the enabled flag, the mode by
 * enum name, a separate BPM step for bar mode and for time mode, and both intervals. Nothing is
 * clamped here, so updateAutoRhythm clamps first.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/** DataStore：自动变速相关偏好（模式、间隔、每步 ±BPM）。 */
internal fun writeAutoRhythmPrefs(
    preferences: MutablePreferences,
    enabled: Boolean,
    mode: MetronomeViewModel.AutoMode,
    barsStep: Int,
    timeStep: Int,
    ms: Long,
    bars: Int
) {
    preferences[PrefKeys.METRONOME_AUTO_ENABLED] = enabled
    preferences[PrefKeys.METRONOME_AUTO_MODE] = mode.name
    preferences[PrefKeys.METRONOME_AUTO_STEP_BPM_BARS] = barsStep
    preferences[PrefKeys.METRONOME_AUTO_STEP_BPM_TIME] = timeStep
    preferences[PrefKeys.METRONOME_AUTO_EVERY_MS] = ms
    preferences[PrefKeys.METRONOME_AUTO_EVERY_BARS] = bars
}
