/*
 * Sets fourteen metronome keys to fixed values inside a caller's DataStore edit block: 120 BPM in
 * 4/4, auto mode off, background play on and the electronic sound.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences

import com.dormerex.NewTuner.data.PrefKeys

/**
 * Writes default preference values into the DataStore.
 *
 * This is used to reset all metronome-related settings to their defaults.
 */
internal fun writeDefaultPreferences(preferences: MutablePreferences) {
    preferences[PrefKeys.METRONOME_BPM] = 120
    preferences[PrefKeys.METRONOME_TS_NUM] = 4
    preferences[PrefKeys.METRONOME_TS_DEN] = 4
    // The accent pattern is built from the same 4/4 written to the numerator and denominator keys,
    // so changing that default means changing all three lines.
    preferences[PrefKeys.METRONOME_BEAT_PATTERN] = TimeSignatureAccentPreset.defaultPatternString(4, 4)
    preferences[PrefKeys.METRONOME_AUTO_EVERY_MS] = 0L
    preferences[PrefKeys.METRONOME_COUNT_BARS] = 0
    preferences[PrefKeys.METRONOME_COUNT_TIME_MS] = 0L
    // Enum settings are stored by constant name, so renaming a constant changes what is read back
    // later.
    preferences[PrefKeys.METRONOME_AUTO_MODE] = MetronomeViewModel.DEFAULT_AUTO_MODE.name
    preferences[PrefKeys.METRONOME_AUTO_EVERY_BARS] = 0
    preferences[PrefKeys.METRONOME_COUNT_MODE] = MetronomeViewModel.DEFAULT_COUNT_MODE.name
    preferences[PrefKeys.METRONOME_BEAT_SUBDIV] = "NONE"
    preferences[PrefKeys.METRONOME_AUTO_ENABLED] = false
    preferences[PrefKeys.METRONOME_BG_PLAY_ENABLED] = true
    preferences[PrefKeys.METRONOME_SOUND_TYPE] = MetronomeSoundType.toPrefValue(MetronomeSoundType.ELECTRONIC)
}
