package com.dormerex.NewTuner.ui.tuner

import com.dormerex.NewTuner.data.TunerMidStyle

import kotlinx.coroutines.flow.FlowCollector

/** Starts or stops FFT analysis depending on whether the mid style needs it. */
internal class FftToggleCollector(
  private val model: TunerViewModel,
) : FlowCollector<TunerMidStyle> {
  /**
   * Every style leads to a start or a stop, so no emission leaves analysis in its previous state.
   */
  override suspend fun emit(style: TunerMidStyle) {
    if (model.needsFft(style)) {
      model.startFftAnalysis(style)
    } else {
      model.stopFftAnalysis()
    }
  }
}
