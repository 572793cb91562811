/*
 * Holds one temperament's mode, preset id, name and offsets, compared by value.
 */
package com.dormerex.NewTuner.ui.settings

data class TemperamentSnapshot(
    val mode: String,
    val presetId: String,
    val name: String,
    val offsets: List<String>
)
