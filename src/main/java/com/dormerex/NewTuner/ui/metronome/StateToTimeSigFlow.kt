/*
 * Maps a MetronomeUiState flow to (timeSigNum, timeSigDen) pairs. Identical consecutive pairs are
 * not filtered out, and each collect re-collects source.
 */
package com.dormerex.NewTuner.ui.metronome

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class StateToTimeSigFlow(
    private val source: Flow<MetronomeViewModel.MetronomeUiState>,
) : Flow<Pair<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int>>) {
        source.collect(StateToTimeSigCollector(collector))
    }
}
