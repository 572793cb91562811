/*
 * Feeds stored preferences into the settings model as (String, Int) transpose pairs, and suspends
 * for as long as collection runs.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 观察设置中的移调。
 */
internal suspend fun CoroutineScope.observeTranspose(
    appContext: Context,
    model: SettingsViewModel
) {
    // Equal consecutive pairs are dropped, so edits to unrelated preferences cause no model
    // update.
    appContext.appDataStore.data
        .let { flow ->
            TransposeMappedFlow(flow).distinctUntilChanged()
        }
        .collect(TransposeCollector(
				model
			))
}
