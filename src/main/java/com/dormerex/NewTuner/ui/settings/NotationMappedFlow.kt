/*
 * Adapts a Preferences flow into a String flow: each collection wraps the downstream collector in
 * a new NotationMappedCollector and collects the upstream through it.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotationMappedFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(NotationMappedCollector(collector))
    }
}
