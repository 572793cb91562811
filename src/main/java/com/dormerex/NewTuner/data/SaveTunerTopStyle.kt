/*
 * Writes the given tuner top style name into preferences, replacing any earlier value.
 */
package com.dormerex.NewTuner.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveTunerTopStyle(
    preferences: MutablePreferences, name: String,
) {
    preferences[PrefKeys.TUNER_TOP_STYLE] = name
}
