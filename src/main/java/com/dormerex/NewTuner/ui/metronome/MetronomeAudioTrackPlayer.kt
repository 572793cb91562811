package com.dormerex.NewTuner.ui.metronome

import android.media.AudioTrack

private const val LOG_TAG_PLAYER = "MetronomePlayer"

private const val LOG_TAG_WAV = "MetronomeWav"

private val uiExtraDelayMs = 0L

/**
 * Convert an accumulating 32-bit [AudioTrack.getPlaybackHeadPosition] into a monotonic long.
 *
 * The audio server counter is unsigned 32-bit: we detect wraps and keep adding 2^32.
 */
private fun playbackHeadFrames(
    track: AudioTrack,
    state: HeadState,
): Long {
    // Masking keeps the value unsigned, e.g. Int -1 becomes 4294967295, not -1.
    val raw = track.playbackHeadPosition.toLong() and 0xFFFF_FFFFL
    if (raw < state.lastRaw) {
        state.wrap += 0x1_0000_0000L
    }
    state.lastRaw = raw
    return state.wrap + raw
}

/** Ceiling division; returns 0 for non-positive [n]. */
private fun ceilDiv(n: Long, d: Long): Long {
    if (n <= 0L) return 0L
    // E.g. n=5, d=2 gives 3; d must be positive.
    return (n + d - 1L) / d
}
