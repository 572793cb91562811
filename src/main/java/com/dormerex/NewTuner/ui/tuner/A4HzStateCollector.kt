/*
 * Stores each A4 value into the view model's UI state, then triggers a recomputation from the
 * updated state.
 */
package com.dormerex.NewTuner.ui.tuner

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class A4HzStateCollector(
    private val viewModel: TunerViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel._uiState.update { s -> s.copy(a4Hz = value) }
        viewModel.recomputeIdealFromState()
    }
}
