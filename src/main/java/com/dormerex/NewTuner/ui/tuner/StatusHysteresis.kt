/*
 * Maps a cents offset to a tuning label, remembering its zone between calls so the label changes
 * only past thresholds; no pitch resets to in tune.
 */
package com.dormerex.NewTuner.ui.tuner

import kotlin.math.abs

/**
 * 三态滞回：进入误差≤enter 才判「准」；偏差≥exit 再切「低/高」；死区内保持上一准态，不闪。
 */
class StatusHysteresis(
    private val enter: Float = 4f,
    private val exit: Float = 6f,
    private val deadband: Float = 1f,
) {
    private enum class Zone { PERFECT, FLAT, SHARP }
    private var zone = Zone.PERFECT

    fun next(cents: Float, hasPitch: Boolean = true): String {
        if (!hasPitch) {
            zone = Zone.PERFECT
            return ""
        }
        val a = abs(cents)
        when (zone) {
            // From in tune with defaults, -5 stays in tune while -6 goes flat.
            Zone.PERFECT -> if (a >= exit) zone = if (cents < 0f) Zone.FLAT else Zone.SHARP
            Zone.FLAT -> when {
                // Branch order matters: with defaults, +3 from flat meets a <= enter first and
                // lands in tune, not sharp.
                a <= enter -> zone = Zone.PERFECT
                cents >= deadband -> zone = Zone.SHARP
            }
            Zone.SHARP -> when {
                a <= enter -> zone = Zone.PERFECT
                cents <= -deadband -> zone = Zone.FLAT
            }
        }
        return when (zone) {
            Zone.PERFECT -> "音准完美"
            Zone.FLAT -> "低了一点"
            Zone.SHARP -> "高了一点"
        }
    }
}
