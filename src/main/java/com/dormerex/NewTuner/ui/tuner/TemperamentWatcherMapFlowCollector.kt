/*
 * Maps each preferences snapshot to its stored temperament name and forwards it downstream.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

internal class TemperamentWatcherMapFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key falls back to a fixed default name, so downstream always receives a
        // string.
        val name = value[PrefKeys.TEMPERAMENT_NAME] ?: "十二平均律"
        collector.emit(name)
    }
}
