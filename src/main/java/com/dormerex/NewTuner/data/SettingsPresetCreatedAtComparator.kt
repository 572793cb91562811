/*
 * Orders settings presets by their createdAt values, largest first.
 */
package com.dormerex.NewTuner.data

/** Newest presets first, by createdAt. */
internal class SettingsPresetCreatedAtComparator<T> :
    Comparator<SettingsPresetsRepository.SettingsPreset> {

    /**
     * Passing b before a reverses the order: createdAt 5 against 3 returns negative, so 5 sorts
     * first.
     */
    override fun compare(
        a: SettingsPresetsRepository.SettingsPreset,
        b: SettingsPresetsRepository.SettingsPreset
    ): Int = compareValues(b.createdAt, a.createdAt)
}
