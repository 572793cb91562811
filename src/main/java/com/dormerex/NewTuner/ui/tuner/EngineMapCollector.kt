/*
 * Turns each Preferences snapshot into its reference-tone engine label and passes it to the
 * wrapped String collector, using a fixed default label when the key is absent.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

/**
 * 等效于：
 *  val engineFlow = dataStore.data.map { it[PrefKeys.REF_TONE_ENGINE] ?: "自动" }
 */
class EngineMapCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val eng = value[PrefKeys.REF_TONE_ENGINE] ?: "自动"
        collector.emit(eng)
    }
}
