/*
 * Maps a frequency to a dB gain by locating the two table points around it, interpolating linearly
 * in log frequency and clamping to the cut and boost limits; dbToLin converts that gain to an
 * amplitude factor.
 */
package com.dormerex.NewTuner.audio

import kotlin.math.ln
import kotlin.math.pow

/**
 * Equal-loudness gain map: gain points in dB over frequency, interpolated
 * on a log-frequency scale and clamped to [maxCutDb, maxBoostDb].
 */
object EqLoudness {
    data class Pt(val fHz: Double, val dB: Double)

    @Volatile
    var points: List<Pt> = listOf(
        Pt(60.0, +9.0),
        Pt(120.0, +6.0),
        Pt(250.0, +3.0),
        Pt(1000.0, 0.0),
        Pt(3000.0, -2.0),
        Pt(5000.0, -6.0),
        Pt(8000.0, -8.0),
        Pt(12000.0, -10.0),
    )

    @Volatile
    var maxBoostDb: Double = 9.0

    @Volatile
    var maxCutDb: Double = -12.0

    fun gainDbAt(freqHz: Double): Double {
        // Reads the volatile list once so a concurrent replacement cannot change it mid-call.
        val pts = points
        if (freqHz <= 0.0 || pts.isEmpty()) return 0.0
        // Sorting a copy lets the table be supplied in any order.
        val sorted = pts.sortedBy { it.fHz }
        if (freqHz <= sorted.first().fHz) {
            return sorted.first().dB.coerceIn(maxCutDb, maxBoostDb)
        }
        if (freqHz >= sorted.last().fHz) {
            return sorted.last().dB.coerceIn(maxCutDb, maxBoostDb)
        }
        // Falls back to the outermost points when no enclosing segment is found
        var left = sorted.first()
        var right = sorted.last()
        var i = 0
        while (i < sorted.size - 1) {
            val lo = sorted[i]
            val hi = sorted[i + 1]
            if (freqHz >= lo.fHz && freqHz <= hi.fHz) {
                left = lo
                right = hi
                break
            }
            i++
        }
        // Example: 2000 Hz between 1000 Hz (0 dB) and 3000 Hz (-2 dB) gives frac = ln2/ln3 ≈ 0.63,
        // so about -1.26 dB.
        val frac = ((ln(freqHz) - ln(left.fHz)) / (ln(right.fHz) - ln(left.fHz))).coerceIn(0.0, 1.0)
        return (left.dB + frac * (right.dB - left.dB)).coerceIn(maxCutDb, maxBoostDb)
    }

    /**
     * For example, -6 dB gives about 0.50.
     */
    fun dbToLin(db: Double): Double = 10.0.pow(db / 20.0)
}
