package com.dormerex.NewTuner.ui.tuner

import kotlinx.coroutines.flow.FlowCollector

/** Forwards the saved damping mode name to [TunerViewModel]. */
internal class DampingLabelCollector(
  private val model: TunerViewModel,
) : FlowCollector<String> {
  /**
   * Upstream distinctUntilChanged means this runs only when the label actually changes.
   */
  override suspend fun emit(label: String) {
    model.onDampingLabelChanged(label)
  }
}
