package com.dormerex.NewTuner.ui.metronome

/** 歌单项上的可选节奏快照。 */
data class PlaylistConfig(
    val beatPattern: String?,
    val bpm: Int?,
    val tsNum: Int?,
    val tsDen: Int?,
    val autoEnabled: Boolean?,
    val autoMode: String?,
    val autoEveryMs: Long?,
    val autoEveryBars: Int?,
    val autoStepBpmBars: Int?,
    val autoStepBpmTime: Int?,
    val beatSubdiv: String?,
)
