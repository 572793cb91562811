/*
 * Shows the display label in the UI state but saves the separate store value.
 */
package com.dormerex.NewTuner.ui.settings

internal suspend fun SettingsViewModel.applyAppearance(labelUi: String, modeStore: String) {
    _ui.emit(_ui.value.copy(appearanceLabel = labelUi))
    repo.saveAppearance(modeStore)
}
