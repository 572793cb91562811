package com.dormerex.NewTuner.ui.components

// Strip geometry: spacing, per-cell centre x-positions and envelope alpha.
data class StripGeom(val dx: Float, val centersX: FloatArray, val envAlpha: FloatArray)
