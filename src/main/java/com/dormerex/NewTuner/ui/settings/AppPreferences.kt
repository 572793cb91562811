package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys

/** Typed reads of single app preferences, for `data.map(AppPreferences::x)`. */
object AppPreferences {
    /** The saved UI scale override; null when the scale follows the screen. */
    fun uiScale(prefs: Preferences): Float? = prefs[PrefKeys.UI_SCALE_OVERRIDE]
}

/** Smallest and largest UI scale offered by the picker. */
internal const val UI_SCALE_MIN = 0.8f
internal const val UI_SCALE_MAX = 3.0f

/** Clamps [scale] to the picker's range and rounds it to one decimal, e.g. 1.26 -> 1.3. */
fun clampRound01(scale: Float): Float =
    (Math.round(scale.coerceIn(UI_SCALE_MIN, UI_SCALE_MAX) * 10f) / 10f)
