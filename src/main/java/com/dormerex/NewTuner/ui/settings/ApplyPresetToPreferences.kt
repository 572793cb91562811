/*
 * Writes each preset entry into mutable DataStore preferences, with each value storing itself
 * under its paired key.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.SettingsPresetsRepository

internal fun applyPresetToPreferences(
    prefs: MutablePreferences,
    preset: SettingsPresetsRepository.SettingsPreset
) {
    preset.items.forEach { (key, value) -> value.putInto(prefs, key) }
}
