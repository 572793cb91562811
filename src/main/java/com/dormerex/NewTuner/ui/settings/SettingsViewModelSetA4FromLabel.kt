/*
 * Sets the A4 reference frequency in the UI state, then saves the same value.
 */
package com.dormerex.NewTuner.ui.settings

internal suspend fun SettingsViewModel.applyA4(hz: Int) {
    _ui.emit(_ui.value.copy(a4Hz = hz))
    repo.saveA4(hz)
}
