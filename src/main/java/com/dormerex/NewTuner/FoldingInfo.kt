package com.dormerex.NewTuner

import androidx.window.layout.FoldingFeature

/**
 * Bundles the reported fold features with the wmReady flag.
 */
internal data class FoldingInfo(val features: List<FoldingFeature>, val wmReady: Boolean)
