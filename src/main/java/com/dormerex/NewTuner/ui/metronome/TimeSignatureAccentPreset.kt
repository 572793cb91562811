/*
 * Lists preset time signatures of 1 to 13 beats over half, quarter and eighth notes, each with a
 * marks string. accents() turns that string into BeatAccent values through marksToAccents, with
 * the numerator as the beat count. The companion finds a preset by numerator and denominator, or
 * builds a fallback pattern when none matches. Both string helpers join accent names with commas.
 */
package com.dormerex.NewTuner.ui.metronome

import com.dormerex.NewTuner.ui.metronome.MetronomeViewModel.BeatAccent

/** 预设拍号及其默认重音 */
enum class TimeSignatureAccentPreset(
    val num: Int,
    val den: Int,
    private val marks: String
) {
    TS_1_2(1, 2, defaultMarks(1)),
    TS_2_2(2, 2, defaultMarks(2)),
    TS_3_2(3, 2, defaultMarks(3)),
    TS_4_2(4, 2, defaultMarks(4)),
    TS_5_2(5, 2, defaultMarks(5)),
    TS_6_2(6, 2, defaultMarks(6)),
    TS_7_2(7, 2, defaultMarks(7)),
    TS_8_2(8, 2, defaultMarks(8)),
    TS_9_2(9, 2, defaultMarks(9)),
    TS_10_2(10, 2, defaultMarks(10)),
    TS_11_2(11, 2, defaultMarks(11)),
    TS_12_2(12, 2, defaultMarks(12)),
    TS_13_2(13, 2, defaultMarks(13)),

    TS_1_4(1, 4, defaultMarks(1)),
    TS_2_4(2, 4, defaultMarks(2)),
    TS_3_4(3, 4, defaultMarks(3)),
    TS_4_4(4, 4, defaultMarks(4)),
    TS_5_4(5, 4, defaultMarks(5)),
    TS_6_4(6, 4, defaultMarks(6)),
    TS_7_4(7, 4, defaultMarks(7)),
    TS_8_4(8, 4, defaultMarks(8)),
    TS_9_4(9, 4, defaultMarks(9)),
    TS_10_4(10, 4, defaultMarks(10)),
    TS_11_4(11, 4, defaultMarks(11)),
    TS_12_4(12, 4, defaultMarks(12)),
    TS_13_4(13, 4, defaultMarks(13)),

    TS_1_8(1, 8, defaultMarks(1)),
    TS_2_8(2, 8, defaultMarks(2)),
    TS_3_8(3, 8, defaultMarks(3)),
    TS_4_8(4, 8, defaultMarks(4)),
    TS_5_8(5, 8, defaultMarks(5)),
    TS_6_8(6, 8, defaultMarks(6)),
    TS_7_8(7, 8, defaultMarks(7)),
    TS_8_8(8, 8, defaultMarks(8)),
    TS_9_8(9, 8, defaultMarks(9)),
    TS_10_8(10, 8, defaultMarks(10)),
    TS_11_8(11, 8, defaultMarks(11)),
    TS_12_8(12, 8, defaultMarks(12)),
    TS_13_8(13, 8, defaultMarks(13));

    fun accents(): List<BeatAccent> = marksToAccents(marks, num)

    fun patternString(): String = accents().joinToString(",") { it.name }

    companion object {
        /**
         * Scans all constants in order and returns null for pairs outside the table, such as 14/4
         * or 3/16.
         */
        fun of(num: Int, den: Int): TimeSignatureAccentPreset? {
            return values().firstOrNull { preset ->
                preset.num == num && preset.den == den
            }
        }

        fun defaultAccents(num: Int, den: Int): List<BeatAccent> {
            return of(num, den)?.accents() ?: run {
                // Fallback example: 3/16 gives STRONG, SECONDARY, SECONDARY. A zero or negative
                // numerator is raised to one beat, giving [STRONG].
                List(num.coerceAtLeast(1)) { index ->
                    if (index == 0) BeatAccent.STRONG else BeatAccent.SECONDARY
                }
            }
        }

        fun defaultPatternString(num: Int, den: Int): String {
            // Example: the 3/16 fallback yields "STRONG,SECONDARY,SECONDARY".
            return defaultAccents(num, den).joinToString(",") { it.name }
        }
    }
}
