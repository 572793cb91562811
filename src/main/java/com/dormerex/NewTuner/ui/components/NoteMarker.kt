package com.dormerex.NewTuner.ui.components

/** 音符标记：所在桶、时间（毫秒）与标签 */
internal data class NoteMarker(val bucket: Long, val timeMs: Long, val label: String)
