/*
 * Formats an integer by passing it to autoRhythmSigned, the same as SignedRhythmFormatterA.
 */
package com.dormerex.NewTuner.ui.metronome

object SignedRhythmFormatterB : (Int) -> String {
    override fun invoke(v: Int) = autoRhythmSigned(v)
}
