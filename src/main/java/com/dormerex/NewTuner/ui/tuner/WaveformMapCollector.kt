/*
 * Turns each Preferences snapshot into its waveform name and passes it to the wrapped String
 * collector, using a fixed default name when the key is absent.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

/**
 * 等效于：
 *  val waveformFlow = dataStore.data.map { it[PrefKeys.WAVEFORM] ?: "正弦波" }
 */
class WaveformMapCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val name = value[PrefKeys.WAVEFORM] ?: "正弦波"
        collector.emit(name)
    }
}
