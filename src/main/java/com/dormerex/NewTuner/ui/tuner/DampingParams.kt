package com.dormerex.NewTuner.ui.tuner

/**
 * All presets keep alphas between 0 and 1 and at least one stable frame.
 */
data class DampingParams(
    val alphaCents: Float,          // cents 低通
    val alphaLevel: Float,          // level 平滑
    val noteStableFrames: Int       // 显示层“换音”迟滞
)
