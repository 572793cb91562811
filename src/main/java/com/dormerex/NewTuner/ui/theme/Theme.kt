/*
 * Builds the app theme. It picks the light or dark palette, lays the palette and the accent colour
 * over Material3's default scheme of the same brightness, and provides the palette through
 * LocalAppPalette around MaterialTheme.
 */
package com.dormerex.NewTuner.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * 应用主题：按 [darkTheme] 提供 [AppPalette]，并把调色板与当前强调色（[AccentColor]）映射进
 * Material3 的 colorScheme。
 */
@Composable
fun NewTunerTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val palette = paletteFor(darkTheme)
    val accent = AccentColor
    val base = if (darkTheme) darkColorScheme() else lightColorScheme()
    // Only these six slots are replaced; every other Material3 colour keeps its value from base.
    val scheme = base.copy(
        primary = accent,
        background = palette.pageBg,
        onBackground = palette.textPrimary,
        surface = palette.pageBg,
        onSurface = palette.textPrimary,
        error = palette.danger,
    )
    CompositionLocalProvider(LocalAppPalette provides palette) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
