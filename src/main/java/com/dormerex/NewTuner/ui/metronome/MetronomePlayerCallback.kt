/*
 * Events the audio player sends to MetronomeBgPlayback during and at the end of playback.
 */
package com.dormerex.NewTuner.ui.metronome

interface MetronomePlayerCallback {
    fun onMainBeat(barIndex1Based: Int, beatInBar1Based: Int, elapsedMs: Long)
    fun onAutoBpmApplied(newBpm: Int)
    fun onStopped(reason: StopReason)
}
