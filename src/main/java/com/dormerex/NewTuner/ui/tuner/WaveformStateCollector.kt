/*
 * Copies each waveform name into the view model's UI state, leaving every other state field
 * unchanged.
 */
package com.dormerex.NewTuner.ui.tuner

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class WaveformStateCollector(
    private val viewModel: TunerViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._uiState.update { s -> s.copy(waveformLabel = value) }
    }
}
