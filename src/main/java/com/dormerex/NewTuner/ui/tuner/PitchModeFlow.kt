/*
 * Wraps a Flow of Preferences so that each collector receives only the reference-pitch mode
 * strings produced by PitchModeCollector.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PitchModeFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(PitchModeCollector(collector))
    }
}
