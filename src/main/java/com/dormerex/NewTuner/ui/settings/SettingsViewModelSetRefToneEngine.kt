/*
 * Updates the reference-tone-engine label in the UI state, then saves the separate engine key.
 */
package com.dormerex.NewTuner.ui.settings

internal suspend fun SettingsViewModel.applyRefToneEngine(labelUi: String, engineKey: String) {
    _ui.emit(_ui.value.copy(refToneEngineLabel = labelUi))
    repo.saveRefToneEngine(engineKey)
}
