/*
 * Turns a preference stream into a stream of transpose pairs by wrapping each downstream
 * collector.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 将 Preferences 映射为移调相关的 (String, Int) 对。
 */
internal class TransposeMappedFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Pair<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, Int>>) {
        // Each collect call starts its own upstream collection, and nothing is shared between
        // collectors.
        upstream.collect(TransposeMapCollector(
				collector
			))
    }

}
