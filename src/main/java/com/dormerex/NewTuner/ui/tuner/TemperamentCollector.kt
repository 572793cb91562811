package com.dormerex.NewTuner.ui.tuner

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Copies the saved temperament name into UI state and refreshes static ideal cents. */
internal class TemperamentCollector(
  private val model: TunerViewModel,
) : FlowCollector<String> {
  override suspend fun emit(name: String) {
    // State gets the new name first, so a recompute that reads state sees the new temperament.
    model._uiState.update { it.copy(temperamentLabel = name) }
    model.recomputeIdealFromState()
  }
}
