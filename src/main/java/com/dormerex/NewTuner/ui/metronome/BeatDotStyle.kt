/*
 * Closed set of beat-dot drawing variants; each carries a primary color, and only FilledWithBorder
 * also carries a fill alpha.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.compose.ui.graphics.Color

private sealed class BeatDotStyle {
    data class FilledWithBorder(val primary: Color, val fillAlpha: Float) : BeatDotStyle()
    data class OutlineOnly(val primary: Color) : BeatDotStyle()
    data class AccentStrong(val primary: Color) : BeatDotStyle()
    data class AccentSecondary(val primary: Color) : BeatDotStyle()
}
