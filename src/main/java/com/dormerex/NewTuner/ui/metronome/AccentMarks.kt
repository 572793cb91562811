package com.dormerex.NewTuner.ui.metronome

import com.dormerex.NewTuner.ui.metronome.MetronomeViewModel.BeatAccent

/**
 * Default accent marks for [num] beats, one letter a beat: S strong, M secondary, W weak, R rest.
 * Beat 1 is strong; 4 beats give SWMW and 6, 9, 12 beats a secondary every third beat.
 */
internal fun defaultMarks(num: Int): String = buildString {
    for (i in 0 until num.coerceAtLeast(1)) {
        append(
            when {
                i == 0 -> 'S'
                num == 4 && i == 2 -> 'M'
                num > 3 && num % 3 == 0 && i % 3 == 0 -> 'M'
                else -> 'W'
            }
        )
    }
}

/** Reads [marks] into [num] accents; missing or unknown letters become WEAK. */
internal fun marksToAccents(marks: String, num: Int): List<BeatAccent> = List(num.coerceAtLeast(1)) { i ->
    when (marks.getOrNull(i)) {
        'S' -> BeatAccent.STRONG
        'M' -> BeatAccent.SECONDARY
        'R' -> BeatAccent.REST
        else -> BeatAccent.WEAK
    }
}

/** Auto-rhythm step with its sign: 5 gives "+5", -3 gives "-3", 0 gives "0". */
internal fun autoRhythmSigned(v: Int): String = if (v > 0) "+$v" else v.toString()
