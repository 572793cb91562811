package com.dormerex.NewTuner.ui.components

// Flush the interpolator to an all-zero strip of n values.
internal suspend fun resetStripInterpolator(ip: StripInterpolator, n: Int) {
    // A negative n throws when the array is built; zero gives an empty strip.
    ip.reset(System.nanoTime(), FloatArray(n) { 0f })
}
