package com.dormerex.NewTuner.ui.components

/** 一帧的采样：时间戳、偏差（分）及是否有声。 */
internal data class SamplePoint(val timeMs: Long, val cents: Float, val voiced: Boolean)
