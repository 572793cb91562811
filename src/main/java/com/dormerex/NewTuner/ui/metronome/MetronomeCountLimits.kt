/*
 * Upper bounds for elapsed time and bar counts, plus saturating adders that keep every sum within
 * [0, max]. Inputs are clamped first, so a negative base or delta cannot pull a result below zero.
 */
package com.dormerex.NewTuner.ui.metronome

/**
 * 节拍器计数/计时的安全上限。
 *
 * - 所有累加都用饱和加法（不报错、不回绕、不会变成负数）。
 * - 总时长统一最大 3599999 秒（约 1000 小时）。
 */
object MetronomeCountLimits {
    /** 总时长上限（秒）：[0, 3599999]。 */
    const val MAX_TOTAL_SECONDS: Long = 3_599_999L

    /** 毫秒上限：[0, 3599999000]。 */
    const val MAX_TIME_MS: Long = MAX_TOTAL_SECONDS * 1000L

    /** 小节数上限：[0, 999999]。 */
    const val MAX_BARS: Int = 999_999

    fun clampTimeMs(ms: Long): Long = ms.coerceIn(0L, MAX_TIME_MS)

    fun clampBars(bars: Int): Int = bars.coerceIn(0, MAX_BARS)

    /**
     * Saturating add for Long：结果限制在 [0, max]，超过时收敛到上限，不会变成负数。
     */
    fun satAddLong(base: Long, delta: Long, max: Long): Long {
        val b = base.coerceIn(0L, max)
        if (b >= max) return max
        val d = delta.coerceAtLeast(0L)
        // Comparing delta with the room left avoids computing b + d, which could overflow. For
        // example, base 3_599_990, delta 20 and max 3_599_999 returns the max.
        return if (d >= (max - b)) max else (b + d)
    }

    /**
     * Saturating add for Int：结果限制在 [0, max]，超过时收敛到上限。
     */
    fun satAddInt(base: Int, delta: Int, max: Int): Int {
        val b = base.coerceIn(0, max)
        if (b >= max) return max
        val d = delta.coerceAtLeast(0)
        return if (d >= (max - b)) max else (b + d)
    }
}
