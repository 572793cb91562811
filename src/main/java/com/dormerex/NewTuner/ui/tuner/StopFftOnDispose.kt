/*
 * Compose dispose result that stops the view model's FFT analysis on disposal.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.compose.runtime.DisposableEffectResult

private class StopFftOnDispose(private val viewModel: TunerViewModel) : DisposableEffectResult {
    override fun dispose() { viewModel.stopFftAnalysis() }
}
