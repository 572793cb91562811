/*
 * Parses each JSON string into twelve float cents offsets, writes them into the model's UI state,
 * then calls recomputeIdealFromState.
 */
package com.dormerex.NewTuner.ui.tuner

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

internal class CentsOffsetsCollector(
    private val model: TunerViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val offsets = try {
            val parsed: List<String> = Json.decodeFromString(value)
            // A wrong length or a parse error gives twelve zeros, while a non-numeric entry alone
            // becomes 0, so ["5","x",…] starts 5.0, 0.0.
            if (parsed.size == 12) parsed.map { it.toFloatOrNull() ?: 0f }
            else List(12) { 0f }
        } catch (_: Exception) {
            List(12) { 0f }
        }
        model._uiState.update { it.copy(centsOffsets = offsets) }
        model.recomputeIdealFromState()
    }
}
