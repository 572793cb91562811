package com.dormerex.NewTuner.ui.tuner

// 音频电平下限
private const val LEVEL_MIN = 0.020f

// FFT窗口大小下限
private const val FFT_MIN = 512

// FFT默认窗口大小
private const val FFT_DEFAULT = 4096

// FFT窗口大小上限
private const val FFT_MAX = 16384
