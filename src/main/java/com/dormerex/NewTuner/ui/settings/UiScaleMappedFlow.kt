/*
 * Maps a preference stream to UI scale labels by wrapping each downstream collector in a
 * UiScaleMapCollector, which also receives the scope and the model.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UiScaleMappedFlow(
    private val upstream: Flow<Preferences>,
    private val scope: CoroutineScope,
    private val model: SettingsViewModel,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(UiScaleMapCollector(
				collector,
				scope,
				model
			))
    }
}
