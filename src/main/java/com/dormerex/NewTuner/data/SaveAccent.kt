/*
 * Writes an accent theme name and color hex into preferences together.
 */
package com.dormerex.NewTuner.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveAccent(
    preferences: MutablePreferences, themeName: String, normalized: String,
) {
    preferences[PrefKeys.ACCENT_THEME_NAME] = themeName
    // The hex is stored as given; nothing is checked here.
    preferences[PrefKeys.ACCENT_COLOR_HEX] = normalized
}
