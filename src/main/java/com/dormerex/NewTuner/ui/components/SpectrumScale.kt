/*
 * Scale choices for the spectrum view, Log or Line.
 */
package com.dormerex.NewTuner.ui.components

enum class SpectrumScale {
    Log,
    Line
}
