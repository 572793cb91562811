/*
 * Streams the stored accent name and hex pair into the settings view model and suspends while the
 * data store keeps emitting.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import com.dormerex.NewTuner.data.getAppDataStore
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun observeAccent(
    appContext: Context,
    viewModel: SettingsViewModel,
) {
    // distinctUntilChanged compares whole pairs, so an update goes through only when the name or
    // the hex differs from the previous pair.
    AccentPrefFlow(appContext.getAppDataStore().data)
        .distinctUntilChanged()
        .collect(AccentUiCollector(viewModel))
}
