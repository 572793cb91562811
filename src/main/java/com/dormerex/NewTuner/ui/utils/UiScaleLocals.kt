/*
 * Composition locals for a UI scale (default 1f) and a system Density (default 1, 1).
 */
package com.dormerex.NewTuner.ui.utils

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Density

// 全局 CompositionLocal
val LocalUiScale = staticCompositionLocalOf { 1f }
val LocalSystemDensity = staticCompositionLocalOf<Density> { Density(1f,1f) }
