/*
 * Stores the scale choice as "LOG" when isLog is true, otherwise "LINE", into preferences the
 * caller is editing.
 */
package com.dormerex.NewTuner.ui.components

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/**
 * 把“上次选择的显示模式”写入 DataStore
 *
 * Key: HEATMAP_SCALE_MODE = "LOG"/"LINE"
 */
internal fun persistScaleMode(prefs: MutablePreferences, isLog: Boolean) {
    prefs[PrefKeys.HEATMAP_SCALE_MODE] = if (isLog) "LOG" else "LINE"
}
