/*
 * Removes the UI scale override key from preferences being edited by the caller.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

internal suspend fun removeUiScaleOverride(preferences: MutablePreferences) {
    preferences.remove(PrefKeys.UI_SCALE_OVERRIDE)
}
