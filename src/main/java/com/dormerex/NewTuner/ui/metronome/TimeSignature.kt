package com.dormerex.NewTuner.ui.metronome

/**
 * 节拍设置（拍号）
 * - [beatsPerBar]：每小节多少拍（分子）
 * - [beatUnitDenominator]：以几分音符为 1 拍（分母/音符值）
 *
 * 例：4/4 -> beatsPerBar=4, beatUnitDenominator=4
 *      6/8 -> beatsPerBar=6, beatUnitDenominator=8
 */
data class TimeSignature(
    val beatsPerBar: Int = 4,
    val beatUnitDenominator: Int = 4
)
