/*
 * Shows the new waveform label immediately, then persists the separate storage label.
 */
package com.dormerex.NewTuner.ui.settings

private suspend fun SettingsViewModel.setWaveformUpdate(uiLabel: String, label: String) {
    _ui.emit(_ui.value.copy(waveformLabel = uiLabel))
    repo.saveWaveform(label)
}
