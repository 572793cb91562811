/*
 * Turns a preference stream into waveform labels, and each collect call runs its own upstream
 * collection through a new WaveformMapCollector.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WaveformMappedFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(WaveformMapCollector(
				collector
			))
    }

}
