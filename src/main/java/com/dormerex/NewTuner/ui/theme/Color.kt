/*
 * Defines a light and a dark colour palette and exposes them through composition locals, so UI
 * code reads colours by role. A palette picked with paletteFor is meant to be provided through
 * LocalAppPalette, and the getters below resolve each role from the nearest provided palette; the
 * accent colour is overridden separately with ProvideAccentColor.
 */
package com.dormerex.NewTuner.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Arguments are positional, so their order must match AppPalette's constructor; reordering them
 * silently swaps colour roles.
 */
val LightAppPalette =
    AppPalette(
        Color(0xFFFFFFFF),
        Color(0xFFF1F3F5),
        Color(0xFFFFFFFF),
        Color(0xFFF5F5E6),
        Color(0xFFFCFCF6),
        Color(0xFF111111),
        Color(0xFF8A8A8A),
        Color(0xFFEAEAEA),
        Color(0xFF8A8A8A),
        Color(0xFFE5E5E5),
        Color(0xFFC6C6C6),
        Color(0xFFF7F7F7),
        Color(0xFFE0E0E0),
        Color(0xFFFF3B30),
        Color(0xFFE0DCBE),
        Color(0xFF4682B4),
        Color(0xFF32CD32),
        Color(0xFFD3D3D3),
        Color(0xFF808080),
        Color(0xFFCFD4DA),
    )

/**
 * Kept in the same order as LightAppPalette; the fifteenth to seventeenth entries equal the light
 * ones, so those roles look the same in both themes.
 */
val DarkAppPalette =
    AppPalette(
        Color(0xFF000000),
        Color(0xFF1C1C1E),
        Color(0xFF2C2C2E),
        Color(0xFF2C2C2E),
        Color(0xFF38383C),
        Color(0xFFFFFFFF),
        Color(0xFF8E8E93),
        Color(0xFF3A3A3C),
        Color(0xFF8E8E93),
        Color(0xFF48484A),
        Color(0xFF7A7A7A),
        Color(0xFF3A3A3C),
        Color(0xFF2C2C2E),
        Color(0xFFFF453A),
        Color(0xFFE0DCBE),
        Color(0xFF4682B4),
        Color(0xFF32CD32),
        Color(0xFF8E8E93),
        Color(0xFFBFBFC2),
        Color(0xFF4A4A4F),
    )

/**
 * Static local: with no provider above, reads get LightAppPalette, and changing the provided value
 * recomposes the whole provided subtree instead of only the readers.
 */
val LocalAppPalette = staticCompositionLocalOf { LightAppPalette }
val LocalAccentColor = staticCompositionLocalOf { Color(0xFF7C4DFF) }

/**
 * Plain selection between the two palettes; it reads no composition state.
 */
@Composable
fun paletteFor(dark: Boolean): AppPalette =
    if (dark) DarkAppPalette else LightAppPalette

/**
 * Each getter reads the palette provided nearest the call site, so it can only be used during
 * composition.
 */
val PageBg: Color @Composable get() = LocalAppPalette.current.pageBg
val CardBg: Color @Composable get() = LocalAppPalette.current.cardBg
val TunerPageBg: Color @Composable get() = LocalAppPalette.current.tunerPageBg
val MetronomeCardBg: Color @Composable get() = LocalAppPalette.current.metronomeCardBg
val TextPrimary: Color @Composable get() = LocalAppPalette.current.textPrimary
val TextSecondary: Color @Composable get() = LocalAppPalette.current.textSecondary
val ButtonInactiveBg: Color @Composable get() = LocalAppPalette.current.buttonInactiveBg
val ButtonInactiveFg: Color @Composable get() = LocalAppPalette.current.buttonInactiveFg
val DividerColor: Color @Composable get() = LocalAppPalette.current.dividerColor
val DialTickColor: Color @Composable get() = LocalAppPalette.current.dialTickColor
val DialNoteColor: Color @Composable get() = LocalAppPalette.current.dialNoteColor
val TunerLevelOffColor: Color @Composable get() = LocalAppPalette.current.tunerLevelOffColor
val Danger: Color @Composable get() = LocalAppPalette.current.danger
val InputBg: Color @Composable get() = LocalAppPalette.current.inputBg
val InputDisabledBg: Color @Composable get() = LocalAppPalette.current.inputDisabledBg
val OrbitArcGray: Color @Composable get() = LocalAppPalette.current.orbitArcGray
val StartWindowBackground: Color @Composable get() = LocalAppPalette.current.startWindowBackground

val AccentColor: Color @Composable get() = LocalAccentColor.current

/**
 * Only content composed inside this block sees color through AccentColor; elsewhere the default
 * from LocalAccentColor applies.
 */
@Composable
fun ProvideAccentColor(color: Color, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalAccentColor provides color) {
        content()
    }
}
