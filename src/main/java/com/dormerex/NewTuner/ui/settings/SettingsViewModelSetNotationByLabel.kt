/*
 * Updates the shown notation label, then saves the separate stored notation value.
 */
package com.dormerex.NewTuner.ui.settings

internal suspend fun SettingsViewModel.applyNotationMode(labelUi: String, value: String) {
    _ui.emit(_ui.value.copy(notationLabel = labelUi))
    repo.saveNotationMode(value)
}
