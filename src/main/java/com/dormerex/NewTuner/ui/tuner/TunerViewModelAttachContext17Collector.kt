/*
 * Copies each keep-screen-on value from the preference flow straight into the view model's state.
 */
package com.dormerex.NewTuner.ui.tuner

import kotlinx.coroutines.flow.FlowCollector

internal class TunerViewModelAttachContext17Collector(private val viewModel: TunerViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._keepScreenOn.value = value
    }
}
