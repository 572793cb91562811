/*
 * Groups the base and sup paints with a baseShift value for drawing text together.
 */
package com.dormerex.NewTuner.ui.components

import android.graphics.Paint

internal data class TextPaintPack(
    val base: Paint,
    val sup: Paint,
    val baseShift: Float
)
