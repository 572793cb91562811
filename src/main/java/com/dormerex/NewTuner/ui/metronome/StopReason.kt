/*
 * Names the reasons a stop can happen: user, count limit, audio-focus loss and error.
 */
package com.dormerex.NewTuner.ui.metronome

enum class StopReason {
    USER,
    COUNT_LIMIT_REACHED,
    AUDIO_FOCUS_LOSS,
    ERROR
}
