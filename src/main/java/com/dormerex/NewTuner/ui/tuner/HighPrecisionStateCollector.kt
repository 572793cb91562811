/*
 * Writes each received high-precision flag straight into the view model's _highPrecision state.
 */
package com.dormerex.NewTuner.ui.tuner

import kotlinx.coroutines.flow.FlowCollector

internal class HighPrecisionStateCollector(private val model: TunerViewModel) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model._highPrecision.value = value
    }
}
