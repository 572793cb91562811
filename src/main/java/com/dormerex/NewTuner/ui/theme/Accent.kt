package com.dormerex.NewTuner.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// 全局“主题强调色”（Accent Color）
val LocalAppAccent = staticCompositionLocalOf { Color(0xFFFFC300) }
