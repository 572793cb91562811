/*
 * Copies the shared playback state with new session base time and bar counts.
 */
package com.dormerex.NewTuner.ui.metronome

internal fun applyBaseCounts(baseMs: Long, baseBars: Int) {
    MetronomeBgPlayback._state.value = MetronomeBgPlayback._state.value.copy(
        sessionBaseCountTimeMs = baseMs,
        sessionBaseCountBars = baseBars,
    )
}
