package com.dormerex.NewTuner.audio

import kotlin.math.ln
import kotlin.math.roundToInt

/** Hz → MIDI 音符号 + 14 位弯音值（中心 8192） */
internal fun hzToMidiPitch(
    freqHz: Double,
    a4Hz: Double,
    bendRangeSemis: Double,
): MidiPitch {
    // Non-positive input yields A4 with no bend.
    if (freqHz <= 0.0 || a4Hz <= 0.0) return MidiPitch(69, 8192)

    val midiFloat = ln(freqHz / a4Hz) / ln(2.0) * 12.0 + 69.0
    val midi = midiFloat.roundToInt().coerceIn(0, 127)
    val offsetSemis = (midiFloat - midi).coerceIn(-bendRangeSemis, bendRangeSemis)

    // With a range of 2 semitones, an offset of +0.5 gives 0.5 * 4096 + 8192 = 10240. The 0.01
    // floor avoids dividing by zero.
    val fourteenBit = (offsetSemis * (8192.0 / bendRangeSemis.coerceAtLeast(0.01)) + 8192.0).roundToInt()

    return MidiPitch(midi, fourteenBit.coerceIn(0, 16383))
}
