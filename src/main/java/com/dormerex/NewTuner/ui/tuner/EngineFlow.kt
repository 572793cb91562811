/*
 * A cold Flow<String>: each collect subscribes to the upstream preferences and wraps the
 * downstream collector, so every snapshot yields its engine label.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 将偏好设置映射为参考音引擎的 engineFlow
 */
class EngineFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(
            EngineMapCollector(collector)
        )
    }
}
