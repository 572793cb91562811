package com.dormerex.NewTuner.ui.settings

/** 当前展示的对话框类型 */
enum class DialogKind { Apply, SwitchToEqual, SwitchToPreset }
