/*
 * Writes the numerator, the denominator, their preset accent pattern and subdivision NONE in one
 * edit, so any stored pattern and subdivision are replaced along with the signature.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/**
 * DataStore：拍号。衍生节拍强弱序列并重置细分为 NONE。
 */
internal fun writeTimeSignaturePrefs(preferences: MutablePreferences, n: Int, d: Int) {
    preferences[PrefKeys.METRONOME_TS_NUM] = n
    preferences[PrefKeys.METRONOME_TS_DEN] = d
    preferences[PrefKeys.METRONOME_BEAT_PATTERN] = TimeSignatureAccentPreset.defaultPatternString(n, d)
    preferences[PrefKeys.METRONOME_BEAT_SUBDIV] = "NONE"
}
