package com.dormerex.NewTuner.ui.tuner

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Stores a saved label in UI state. */
internal class DampingModeCollector(
  private val model: TunerViewModel,
) : FlowCollector<String> {
  override suspend fun emit(label: String) {
    // update retries its copy until it applies, so concurrent state writes aren't lost.
    model._uiState.update { it.copy(dampingMode = label) }
  }
}
