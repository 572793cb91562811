/*
 * Updates the reference-pitch-mode label in the UI state, then saves the separate store key.
 */
package com.dormerex.NewTuner.ui.settings

internal suspend fun SettingsViewModel.applyRefPitchMode(labelUi: String, modeStore: String) {
    _ui.emit(_ui.value.copy(refPitchModeLabel = labelUi))
    repo.saveRefPitchMode(modeStore)
}
