/*
 * Holds a fixed needle spring preset and a per-mode smoothing table; parseDampingMode turns a text
 * label into a DampingMode, which paramsOf converts to DampingParams.
 */
package com.dormerex.NewTuner.ui.tuner

// 指针运动参数
val NEEDLE_PARAMS_ARK = NeedleDampingParams(
    stiffness = 85f,
    damping = 12f,
    friction = 0.996f,
)

fun paramsOf(mode: DampingMode): DampingParams = when (mode) {
    DampingMode.LOW -> DampingParams(
        alphaCents = 0.80f,      // 低阻尼：很小滞后
        alphaLevel = 0.90f,
        noteStableFrames = 1
    )
    DampingMode.MEDIUM -> DampingParams(
        alphaCents = 0.35f,      // 中阻尼
        alphaLevel = 0.40f,
        noteStableFrames = 4
    )
    DampingMode.HIGH -> DampingParams(
        alphaCents = 0.15f,      // 高阻尼：更稳
        alphaLevel = 0.25f,
        noteStableFrames = 7
    )
}



/**
 * A null, blank or unknown label falls back to MEDIUM, while " 高 " trims to "高" and gives HIGH.
 */
fun parseDampingMode(label: String?): DampingMode = when (label?.trim()) {
    "低" -> DampingMode.LOW
    "中" -> DampingMode.MEDIUM
    "高" -> DampingMode.HIGH
    else -> DampingMode.MEDIUM
}
