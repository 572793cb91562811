/*
 * Holds a millisecond timestamp, a cents value and a note label.
 */
package com.dormerex.NewTuner.ui.components

data class PitchPoint(
    val timeMs: Long,
    val cents: Float,
    val noteLabel: String
)
