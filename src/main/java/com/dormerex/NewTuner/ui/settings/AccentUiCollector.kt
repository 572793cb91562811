/*
 * Applies an accent pair to the view model by copying its current state with the parsed color and
 * the theme name.
 */
package com.dormerex.NewTuner.ui.settings

import kotlinx.coroutines.flow.FlowCollector

internal typealias AccentValue = Pair<String, String>

internal class AccentUiCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<AccentValue> {
    override suspend fun emit(value: AccentValue) {
        val (name, hex) = value
        // Every other field is carried over from the current value by copy.
        viewModel._ui.emit(
            viewModel._ui.value.copy(
                accentColor = parseHexColor(hex),
                themeName = name,
            ),
        )
    }
}
