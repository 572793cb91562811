package com.dormerex.NewTuner.ui.tuner

// 指针运动参数
data class NeedleDampingParams(
    val stiffness: Float,   //  越大跟随越快
    val damping: Float,     //  越大越不抖，但可能变钝
    val friction: Float,
    val maxSpeed: Float = 900f,
    val deadband: Float = 0.15f
)
