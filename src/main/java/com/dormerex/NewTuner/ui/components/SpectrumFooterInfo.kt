/*
 * Immutable footer values: a note with its octave and frequency, display labels and the A4 pitch.
 */
package com.dormerex.NewTuner.ui.components

data class SpectrumFooterInfo(
    val baseNote: String,
    val accidental: String,
    val octave: Int,
    val freqHz: Float,
    val transposeLabel: String,
    val centsModeLabel: String,
    val a4Hz: Int
)
