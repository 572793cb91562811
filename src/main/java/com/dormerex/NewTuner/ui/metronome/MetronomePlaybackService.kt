package com.dormerex.NewTuner.ui.metronome

/**
 * Tag for this file's log output.
 */
private const val LOG_TAG_SERVICE = "MetronomeService"
