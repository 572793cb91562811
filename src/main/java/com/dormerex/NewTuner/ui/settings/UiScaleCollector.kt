/*
 * Writes each UI scale label into the model's UI state and keeps every other field of the current
 * value.
 */
package com.dormerex.NewTuner.ui.settings

import kotlinx.coroutines.flow.FlowCollector

internal class UiScaleCollector(
    private val model: SettingsViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model._ui.emit(model._ui.value.copy(uiScaleLabel = value))
    }
}
