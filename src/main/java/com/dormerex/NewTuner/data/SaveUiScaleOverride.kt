/*
 * Stores a float UI scale override under the key that clearUiScaleOverride removes.
 */
package com.dormerex.NewTuner.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveUiScaleOverride(
    preferences: MutablePreferences,
    scale: Float,
) {
    preferences[PrefKeys.UI_SCALE_OVERRIDE] = scale
}
