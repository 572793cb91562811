/*
 * Shows the new UI scale label, then clears or saves the stored scale override.
 */
package com.dormerex.NewTuner.ui.settings

private suspend fun SettingsViewModel.setUiScaleByLabelUpdate(uiLabel: String, label: String) {
    _ui.emit(_ui.value.copy(uiScaleLabel = uiLabel))
    // Only this exact label clears the override; any other label that does not parse as a float is
    // saved as 1.0.
    if (label == "默认") repo.clearUiScaleOverride()
    else repo.saveUiScaleOverride(label.toFloatOrNull() ?: 1.0f)
}
