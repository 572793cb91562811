/*
 * Holds one set of named colors for page and card backgrounds, text, buttons, inputs, dividers,
 * and tuner and metronome elements in a single value.
 */
package com.dormerex.NewTuner.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * As a data class, copy can derive a variant palette that changes only the named colors.
 */
data class AppPalette(
    val startWindowBackground: Color,
    val pageBg: Color,
    val cardBg: Color,
    val tunerPageBg: Color,
    val metronomeCardBg: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val buttonInactiveBg: Color,
    val buttonInactiveFg: Color,
    val dividerColor: Color,
    val dialTickColor: Color,
    val inputBg: Color,
    val inputDisabledBg: Color,
    val danger: Color,
    val tunerNoteColor: Color,
    val tunerStatusOkColor: Color,
    val tunerLevelOnColor: Color,
    val tunerLevelOffColor: Color,
    val dialNoteColor: Color,
    val orbitArcGray: Color
)
