package com.dormerex.NewTuner.ui.tuner

// 音高引擎选择
private enum class EngineChoice {
    /**
     * Private enum, so these choices can be referenced only in this file.
     */
    AUTO,           // 自动
    NATIVE,         // 本机引擎
    SOFTWARE        // 软件引擎
}
