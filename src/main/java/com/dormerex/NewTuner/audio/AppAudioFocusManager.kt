package com.dormerex.NewTuner.audio

/**
 * Log tag for this file; private, so other files cannot use it.
 */
private const val LOG_TAG_FOCUS = "AppAudioFocusManager"
