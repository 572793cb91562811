/*
 * Removes the saved UI scale override from the passed preferences.
 */
package com.dormerex.NewTuner.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearUiScaleOverride(preferences: MutablePreferences) {
    preferences.remove(PrefKeys.UI_SCALE_OVERRIDE)
}
