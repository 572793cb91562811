/*
 * Writes the appearance string into the view model state after normalizeAppearanceLabel and keeps
 * every other field of the current value.
 */
package com.dormerex.NewTuner.ui.settings

import kotlinx.coroutines.flow.FlowCollector

internal class AppearanceUiCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._ui.emit(
            viewModel._ui.value.copy(
                appearanceLabel = normalizeAppearanceLabel(value),
            ),
        )
    }
}
