/*
 * Adapts a downstream collector of playback configs into a collector of UI states, converting each
 * state with the view model's toPlaybackConfig before passing it on.
 */
package com.dormerex.NewTuner.ui.metronome

import kotlinx.coroutines.flow.FlowCollector

internal class MapToPlaybackConfigCollector(
    private val collector: FlowCollector<MetronomePlaybackConfig>,
    private val viewModel: MetronomeViewModel,
) : FlowCollector<MetronomeViewModel.MetronomeUiState> {
    override suspend fun emit(state: MetronomeViewModel.MetronomeUiState) {
        collector.emit(viewModel.run { state.toPlaybackConfig() })
    }
}
