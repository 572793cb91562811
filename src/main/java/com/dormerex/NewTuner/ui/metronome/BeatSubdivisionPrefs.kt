/*
 * Stores the subdivision by enum name; when read back, an unknown or blank name becomes NONE.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/** DataStore：节拍细分。 */
internal fun writeBeatSubdivisionPrefs(preferences: MutablePreferences, type: MetronomeViewModel.BeatSubdivision) {
    preferences[PrefKeys.METRONOME_BEAT_SUBDIV] = type.name
}
