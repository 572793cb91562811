/*
 * Maps a Preferences flow to a MetronomeUiState flow by handing the source a
 * PrefsToStateCollector.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class PrefsToStateFlow(
    private val source: Flow<Preferences>,
    private val viewModel: MetronomeViewModel,
) : Flow<MetronomeViewModel.MetronomeUiState> {
    override suspend fun collect(collector: FlowCollector<MetronomeViewModel.MetronomeUiState>) {
        // Each collect call starts a fresh collection of source; nothing is cached or shared.
        source.collect(PrefsToStateCollector(collector, viewModel))
    }
}
