/*
 * Copies one PreloadedSettings snapshot into preferences, setting the accent and both tuner style
 * keys at once.
 */
package com.dormerex.NewTuner.data

import androidx.datastore.preferences.core.MutablePreferences

import com.dormerex.NewTuner.core.PreloadedSettings

internal suspend fun saveAll(
    preferences: MutablePreferences, settings: PreloadedSettings,
) {
    // Only these four keys are set; any UI scale override stays as it was.
    preferences[PrefKeys.ACCENT_THEME_NAME]  = settings.themeName
    preferences[PrefKeys.ACCENT_COLOR_HEX]   = settings.accentColorHex
    preferences[PrefKeys.TUNER_TOP_STYLE]    = settings.tunerTopStyleName
    preferences[PrefKeys.TUNER_MID_STYLE]    = settings.tunerMidStyleName
}
