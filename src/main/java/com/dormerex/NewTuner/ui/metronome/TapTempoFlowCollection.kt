/*
 * Suspends while collecting the flow of numerator/denominator pairs, handing each pair to
 * TapTempoPairCollector.
 */
package com.dormerex.NewTuner.ui.metronome

import kotlinx.coroutines.flow.Flow

private class TapTempoFlowCollection(
    private val flow: Flow<Pair<Int, Int>>,
    private val viewModel: MetronomeViewModel,
) {
    suspend fun invoke() {
        flow.collect(TapTempoPairCollector(viewModel))
    }
}
