/*
 * Shows the new temperament label at once, then persists the separate storage label.
 */
package com.dormerex.NewTuner.ui.settings

private suspend fun SettingsViewModel.setTemperamentUpdate(uiLabel: String, label: String) {
    _ui.emit(_ui.value.copy(temperamentLabel = uiLabel))
    repo.saveTemperament(label)
}
