/*
 * Holds the last raw 32-bit playback-head reading and the summed 2^32 wrap offset.
 */
package com.dormerex.NewTuner.ui.metronome

internal data class HeadState(
    var lastRaw: Long = 0L,
    var wrap: Long = 0L,
)
