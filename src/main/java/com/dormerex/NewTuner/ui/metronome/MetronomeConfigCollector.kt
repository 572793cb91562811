package com.dormerex.NewTuner.ui.metronome

import kotlinx.coroutines.flow.FlowCollector

internal class MetronomeConfigCollector(private val viewModel: MetronomeViewModel) : FlowCollector<MetronomePlaybackConfig> {
    override suspend fun emit(cfg: MetronomePlaybackConfig) {
        // Only push updates to the player when something is already playing.
        if (viewModel.player.isPlaying) {
            viewModel.player.updateConfig(cfg)
        }
        // Checked independently of the foreground player, so one config may reach both players,
        // one, or neither.
        if (MetronomeBgPlayback.isActuallyPlaying()) {
            MetronomeBgPlayback.updateConfig(cfg)
        }
    }
}
