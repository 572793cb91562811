package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences

import com.dormerex.NewTuner.data.PrefKeys

/**
 * Writes BPM (beats per minute) value to preferences.
 *
 * This is a helper function for saving the current BPM setting to the DataStore.
 *
 * @param preferences the mutable preferences to update
 * @param newBpm the new BPM value to save
 */
internal fun writeBpm(preferences: MutablePreferences, newBpm: Int) {
    // Stored as given, with no range check.
    preferences[PrefKeys.METRONOME_BPM] = newBpm
}
