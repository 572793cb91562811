/*
 * Exposes a preferences flow as a string flow; collecting it collects the source through
 * TemperamentWatcherMapFlowCollector, one name per snapshot.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TemperamentWatcherMapFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(TemperamentWatcherMapFlowCollector(collector))
    }
}
