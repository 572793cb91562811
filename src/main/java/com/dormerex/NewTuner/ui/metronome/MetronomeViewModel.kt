package com.dormerex.NewTuner.ui.metronome

/**
 * Separate tags keep view-model and playlist log lines apart.
 */
private const val LOG_TAG_VM = "MetronomeVM"
private const val LOG_TAG_PLAYLIST = "MetronomePlaylist"

/** 拍号：分子（每小节节拍数），范围 1–13。 */
internal val TS_NUM_RANGE = 1..13

/** 拍号：分母（2/4/8）。 */
internal val TS_DEN_ALLOWED = setOf(2, 4, 8)
