/*
 * Immutable bundle of two float coefficients and a frame count.
 */
package com.dormerex.NewTuner.data

data class DampingParams(
    val alphaCents: Float,
    val alphaLevel: Float,
    val noteStableFrames: Int
)
