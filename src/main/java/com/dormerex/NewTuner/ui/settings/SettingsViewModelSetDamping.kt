/*
 * Updates the displayed damping label, then saves the separate stored mode value.
 */
package com.dormerex.NewTuner.ui.settings

internal suspend fun SettingsViewModel.applyDamping(labelUi: String, modeStore: String) {
    _ui.emit(_ui.value.copy(dampingLabel = labelUi))
    repo.saveDamping(modeStore)
}
