package com.dormerex.NewTuner.ui.components

/* 外观参数（单位：像素） */
internal data class PxParams(
    val leftFadePx: Float,
    val strokeWidthPx: Float,
    val dashOnPx: Float,
    val dashOffPx: Float,
    val labelTextSizePx: Float,
    val zeroStrokePx: Float,
    val otherStrokePx: Float
)
