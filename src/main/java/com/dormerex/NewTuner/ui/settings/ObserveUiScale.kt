/*
 * Pushes the stored UI scale into the model's UI state as a label, and suspends for as long as
 * collection runs.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun CoroutineScope.observeUiScale(appContext: Context, model: SettingsViewModel) {
    // Equal consecutive labels are skipped before the model is touched.
    appContext.appDataStore.data
		.let { flow -> UiScaleMappedFlow(flow, this, model).distinctUntilChanged() }
		.collect(UiScaleCollector(
				model
			))
}
