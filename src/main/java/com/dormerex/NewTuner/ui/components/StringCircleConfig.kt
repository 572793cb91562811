/*
 * Places a string circle at a vertical fraction; midi is -1 when midiOfNoteStringOrNull returns
 * null.
 */
package com.dormerex.NewTuner.ui.components

internal data class StringCircleConfig(
    val note: String,
    val yFraction: Float,
    val midi: Int = midiOfNoteStringOrNull(note) ?: -1
)
