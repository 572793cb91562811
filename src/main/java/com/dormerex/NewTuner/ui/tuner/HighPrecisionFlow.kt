/*
 * Adapts a Flow of Preferences into a Flow of Boolean by wrapping each downstream collector in a
 * new HighPrecisionCollector on every collect call.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HighPrecisionFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(HighPrecisionCollector(collector))
    }
}
