/*
 * For each numerator/denominator pair, installs a fresh TapTempoCalculator for that time signature
 * and clears the tapped BPM, which discards earlier taps.
 */
package com.dormerex.NewTuner.ui.metronome

import kotlinx.coroutines.flow.FlowCollector

internal class TapTempoPairCollector(
    private val viewModel: MetronomeViewModel,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (num, den) = value
        viewModel.tapper = TapTempoCalculator(timeSignature = TimeSignature(num, den))
        viewModel.tapBpmMem.value = null
    }
}
