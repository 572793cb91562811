/*
 * Turns a flow of metronome UI states into a flow of playback configs. Nothing runs until collect
 * is called, and each collect collects the source anew.
 */
package com.dormerex.NewTuner.ui.metronome

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class MetronomePlaybackConfigFlow(
    private val source: Flow<MetronomeViewModel.MetronomeUiState>,
    private val viewModel: MetronomeViewModel,
) : Flow<MetronomePlaybackConfig> {
    override suspend fun collect(collector: FlowCollector<MetronomePlaybackConfig>) {
        source.collect(MapToPlaybackConfigCollector(collector, viewModel))
    }
}
