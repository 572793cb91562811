/*
 * Immutable fold snapshot; the defaults describe a non-folding device with no known hinge
 * orientation.
 */
package com.dormerex.NewTuner.utils

import androidx.window.layout.FoldingFeature

data class FoldState(
    val isFoldDevice: Boolean = false,
    val isSeparating: Boolean = false,
    val hingeOrientation: FoldingFeature.Orientation? = null
)
