/*
 * Wraps a Pair collector so it accepts MetronomeUiState, forwarding each state's timeSigNum and
 * timeSigDen as one Pair in that order.
 */
package com.dormerex.NewTuner.ui.metronome

import kotlinx.coroutines.flow.FlowCollector

internal class StateToTimeSigCollector(
    private val collector: FlowCollector<Pair<Int, Int>>,
) : FlowCollector<MetronomeViewModel.MetronomeUiState> {
    override suspend fun emit(value: MetronomeViewModel.MetronomeUiState) {
        collector.emit(value.timeSigNum to value.timeSigDen)
    }
}
