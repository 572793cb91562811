package com.dormerex.NewTuner.ui.metronome

/**
 * Lead time (ms) the voice count clip is started ahead of its beat, so the spoken onset lands on
 * the beat.
 */
data class VoicePlaybackOffsetsMs(val leadMs: Int) {
    /** Keeps the lead within 0..[minOffsetMs]. */
    fun sanitized(minOffsetMs: Int): VoicePlaybackOffsetsMs = copy(leadMs = leadMs.coerceIn(0, minOffsetMs))

    companion object {
        /** The user's default: no lead. */
        val USER = VoicePlaybackOffsetsMs(0)
    }
}
