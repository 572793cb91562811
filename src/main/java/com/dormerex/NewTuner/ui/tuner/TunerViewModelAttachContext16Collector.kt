/*
 * Turns each emitted mid-style name into a TunerMidStyle and stores it in the view model's mid
 * style state.
 */
package com.dormerex.NewTuner.ui.tuner

import com.dormerex.NewTuner.data.TunerMidStyle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class TunerViewModelAttachContext16Collector(private val scope: CoroutineScope, private val viewModel: TunerViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Unknown stored names fall back to the instrument guide style
        val style = try { TunerMidStyle.valueOf(value) } catch (_: Throwable) { TunerMidStyle.INSTRUMENT_GUIDE }
        viewModel._midStyle.value = style
    }
}
