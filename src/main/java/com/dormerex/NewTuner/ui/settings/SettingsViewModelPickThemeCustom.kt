package com.dormerex.NewTuner.ui.settings

/**
 * Persists the color re-encoded from the parsed value, not the raw input string.
 */
internal suspend fun SettingsViewModel.pickThemeCustomSave(hex: String) {
    val c = hex.parseHexColor()
    _ui.emit(_ui.value.copy(themeCustomColor = c, themeAccentMode = "更多..."))
    repo.saveAccent(mode = "更多...", hex = c.toHex())
}
