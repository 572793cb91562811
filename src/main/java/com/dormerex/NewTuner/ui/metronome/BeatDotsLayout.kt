/*
 * Dot size, gap between dots and gap between rows, in Dp.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.compose.ui.unit.Dp

internal data class BeatDotsLayout(
    val dotSize: Dp,
    val dotGap: Dp,
    val rowGap: Dp,
)
