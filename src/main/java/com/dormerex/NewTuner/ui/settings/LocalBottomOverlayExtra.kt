package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

/** 底部覆盖层额外占用的高度，默认 0。 */
val LocalBottomOverlayExtra = staticCompositionLocalOf { 0.dp }
