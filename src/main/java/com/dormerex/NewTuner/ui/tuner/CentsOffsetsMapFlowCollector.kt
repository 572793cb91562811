/*
 * Maps each preferences snapshot to its stored cents-offsets JSON and forwards it downstream.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

internal class CentsOffsetsMapFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields "[]", which has the wrong length for the parser and so ends up as
        // twelve zeros.
        val json = value[PrefKeys.CENTS_OFFSETS] ?: "[]"
        collector.emit(json)
    }
}
