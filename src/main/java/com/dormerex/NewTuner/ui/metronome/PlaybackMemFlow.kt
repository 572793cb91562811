/*
 * Adapts the background-playback state flow into a flow of PlaybackMem values, copying nine fields
 * from each state. Each collect call subscribes to the source again and emits one mapped value for
 * every source emission.
 */
package com.dormerex.NewTuner.ui.metronome

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps background playback state into [MetronomeViewModel.PlaybackMem]. */
internal class PlaybackMemFlow(
    private val source: Flow<MetronomeBgPlayback.State>
) : Flow<MetronomeViewModel.PlaybackMem> {
    override suspend fun collect(collector: FlowCollector<MetronomeViewModel.PlaybackMem>) {
        // Arguments are positional, so their order must match PlaybackMem's constructor.
        source.collect { st ->
            collector.emit(
                MetronomeViewModel.PlaybackMem(
                    st.isPlaying,
                    st.isStopping,
                    st.startRealtimeMs,
                    st.elapsedMs,
                    st.bar1Based,
                    st.beat1Based,
                    st.pendingCountText,
                    st.sessionBaseCountTimeMs,
                    st.sessionBaseCountBars
                )
            )
        }
    }
}
