package com.dormerex.NewTuner.ui.tuner

// 顶层枚举，阻尼
enum class DampingMode { LOW, MEDIUM, HIGH }
