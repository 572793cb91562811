/*
 * Stores each received pitch mode in the view model's UI state.
 */
package com.dormerex.NewTuner.ui.tuner

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PitchModeStateCollector(private val model: TunerViewModel) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        // update retries the copy if _uiState changes concurrently, so fields set in the meantime
        // are kept.
        model._uiState.update { it.copy(refPitchMode = value) }
    }
}
