/*
 * Replaces the shared playback state with a stopped one that keeps only the snapshot's bpm and
 * records why playback stopped.
 */
package com.dormerex.NewTuner.ui.metronome

private fun setStoppedState(
  snap: MetronomeBgPlayback.State,
  lastStopReason: StopReason
) {
  MetronomeBgPlayback._state.value =
    MetronomeBgPlayback.State(
      isPlaying = false,
      isCountDownPhase = false,
      bpm = snap.bpm,
      currentFile = 0,
      lastStopReason = lastStopReason
    )
}
