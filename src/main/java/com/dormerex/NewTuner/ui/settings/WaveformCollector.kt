/*
 * Copies each waveform label into the model's UI state and leaves the other fields of the current
 * value unchanged.
 */
package com.dormerex.NewTuner.ui.settings

import kotlinx.coroutines.flow.FlowCollector

internal class WaveformCollector(private val model: SettingsViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model._ui.emit(model._ui.value.copy(waveformLabel = value))
    }
}
