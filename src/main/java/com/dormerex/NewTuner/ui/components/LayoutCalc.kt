package com.dormerex.NewTuner.ui.components

/**
 * Equality compares the FloatArray by reference, so equal contents alone don't make instances
 * equal.
 */
data class LayoutCalc(
    val centersPx: FloatArray,          // 各 tick 中心位置
    val startPadPx: Float,              // 起始补白
    val endPadPx: Float                 // 结束补白
)
