/*
 * Receives notation strings from a flow, turns each into a notation key and pushes it into the
 * view model's UI state before requesting text updates.
 */
package com.dormerex.NewTuner.ui.tuner

import com.dormerex.NewTuner.services.parseNotationKey

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// --- BEGIN FILE: AttachContext2Collector ---
internal class AttachContext2Collector(
    private val viewModel: TunerViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val raw = value
        val key = parseNotationKey(raw)
        // update retries the copy if the state changes at the same moment, and copy leaves every
        // other field untouched.
        viewModel._uiState.update { it.copy(notationMode = key) }
        // Runs only after the new notation mode is already in the UI state.
        viewModel.scheduleTextUpdatesImmediate()
    }
}
// --- END FILE: AttachContext2Collector ---
