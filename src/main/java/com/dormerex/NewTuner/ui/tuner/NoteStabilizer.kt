/*
 * Gates note readings: offer counts consecutive identical (note, octave) calls and returns true
 * once the run reaches stableFrames.
 */
package com.dormerex.NewTuner.ui.tuner

/**
 * 在同一 (note, octave) 连续出现 N 次才放行。
 */
class NoteStabilizer(private var stableFrames: Int) {
    private var lastNote: String? = null
    private var lastOct: Int? = null
    private var count = 0

    fun setRequiredFrames(n: Int) {
        stableFrames = n.coerceAtLeast(1)
    }

    fun offer(note: String, octave: Int): Boolean {
        if (note == lastNote && octave == lastOct) {
            // The cap keeps count bounded during a long held note.
            if (count < 1000) count++
        } else {
            lastNote = note
            lastOct = octave
            count = 1
        }
        return count >= stableFrames
    }
}
