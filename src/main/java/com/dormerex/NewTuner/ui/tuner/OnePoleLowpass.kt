/*
 * Smooths successive values with an exponential moving average; setAlpha clamps the weight to
 * 0..1.
 */
package com.dormerex.NewTuner.ui.tuner

/**
 * 一阶低通：y += α * (x - y)
 */
class OnePoleLowpass(private var alpha: Float) {
    private var y = 0f
    private var hasLast = false

    fun setAlpha(a: Float) {
        alpha = a.coerceIn(0f, 1f)
    }

    fun reset() {
        hasLast = false
        y = 0f
    }

    fun update(x: Float): Float {
        // Seeding with the first input avoids ramping up from zero.
        if (!hasLast) {
            y = x
            hasLast = true
            return x
        }
        y += alpha * (x - y)
        return y
    }
}
