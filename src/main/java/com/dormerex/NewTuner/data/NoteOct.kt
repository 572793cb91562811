/*
 * Immutable note name and octave pair; equality compares both fields.
 */
package com.dormerex.NewTuner.data

data class NoteOct(val note: String, val octave: Int)
