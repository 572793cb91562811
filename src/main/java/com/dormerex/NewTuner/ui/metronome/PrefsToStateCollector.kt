/*
 * Wraps a MetronomeUiState collector so it accepts Preferences. Each value is converted through
 * the view model's prefsToStoreState and forwarded, one output per input.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PrefsToStateCollector(
    private val collector: FlowCollector<MetronomeViewModel.MetronomeUiState>,
    private val viewModel: MetronomeViewModel,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(viewModel.prefsToStoreState(value))
    }
}
