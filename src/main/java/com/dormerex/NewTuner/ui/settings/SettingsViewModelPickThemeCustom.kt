/*
 * Parses a hex color, applies it as the custom accent in the UI state, then saves it.
 */
package com.dormerex.NewTuner.ui.settings

internal suspend fun SettingsViewModel.pickThemeCustomSave(hex: String) {
    val c = parseHexColor(hex)
    _ui.emit(_ui.value.copy(accentColor = c, themeName = "更多..."))
    // Saves the parsed color re-encoded by toHex rather than the raw input text.
    repo.saveAccent(themeName = "更多...", hex = c.toHex())
}
