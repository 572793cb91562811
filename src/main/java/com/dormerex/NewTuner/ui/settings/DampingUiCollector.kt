/*
 * Copies the current view model state and stores the damping string unchanged as its label.
 */
package com.dormerex.NewTuner.ui.settings

import kotlinx.coroutines.flow.FlowCollector

internal class DampingUiCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._ui.emit(viewModel._ui.value.copy(dampingLabel = value))
    }
}
