/*
 * Stores the accents as enum names joined by commas, such as STRONG,WEAK,SECONDARY,WEAK, which
 * parseBeatPatternOrDefault splits back.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/** DataStore：节拍强弱序列。 */
internal fun writeBeatAccentPrefs(
    preferences: MutablePreferences,
    newList: List<MetronomeViewModel.BeatAccent>
) {
    preferences[PrefKeys.METRONOME_BEAT_PATTERN] = newList.joinToString(",") { it.name }
}
