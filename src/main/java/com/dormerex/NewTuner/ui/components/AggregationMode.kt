/*
 * Declares three plain constants with no properties or methods of their own.
 */
package com.dormerex.NewTuner.ui.components

enum class AggregationMode {
    Max,
    EnergySum,
    PSDMean
}
