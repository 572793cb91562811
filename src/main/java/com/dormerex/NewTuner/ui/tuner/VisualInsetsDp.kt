package com.dormerex.NewTuner.ui.tuner

import androidx.compose.ui.unit.Dp

/**
 * 视觉 inset（Dp 版）：start / end / top / bottom 四个方向的留白。
 */
private data class VisualInsetsDp(
    val start: Dp,
    val end: Dp,
    val top: Dp,
    val bottom: Dp,
)
