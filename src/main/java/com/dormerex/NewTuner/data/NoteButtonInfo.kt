/*
 * Pairs a note label with float x, y coordinates and a key.
 */
package com.dormerex.NewTuner.data

data class NoteButtonInfo(
    val note: String,
    val x: Float,
    val y: Float,
    val key: String
)
