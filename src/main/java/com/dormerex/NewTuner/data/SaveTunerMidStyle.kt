/*
 * Writes the given tuner mid style name into preferences, replacing any earlier value.
 */
package com.dormerex.NewTuner.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveTunerMidStyle(
    preferences: MutablePreferences, name: String,
) {
    preferences[PrefKeys.TUNER_MID_STYLE] = name
}
