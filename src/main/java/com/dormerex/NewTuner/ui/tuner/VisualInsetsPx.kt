package com.dormerex.NewTuner.ui.tuner

/**
 * 与 [VisualInsetsDp] 对应的像素版。
 * 字段语义一一对应，只是从 Dp 换成 Int px。
 */
private data class VisualInsetsPx(
    val startPx: Int,
    val endPx: Int,
    val topPx: Int,
    val bottomPx: Int,
)
