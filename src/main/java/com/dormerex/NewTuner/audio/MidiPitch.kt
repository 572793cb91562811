/*
 * Immutable value pairing an integer note with an integer bend.
 */
package com.dormerex.NewTuner.audio

internal data class MidiPitch(val note: Int, val bend: Int)
