/*
 * Bundles two integer values, w and h, into one data value.
 */
package com.dormerex.NewTuner.ui.components

data class IntSizePack(
    val w: Int,
    val h: Int
)
