/*
 * Holds a note's base name and accidental as separate strings.
 */
package com.dormerex.NewTuner.data

data class ParsedNote(
    val baseNote: String,
    val accidental: String
)
