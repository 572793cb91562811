/*
 * Streams the stored appearance label into the view model, skipping snapshots whose label is
 * unchanged even when other keys changed.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import com.dormerex.NewTuner.data.getAppDataStore
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun observeAppearance(
    appContext: Context,
    viewModel: SettingsViewModel,
) {
    AppearancePrefFlow(appContext.getAppDataStore().data)
        .distinctUntilChanged()
        .collect(AppearanceUiCollector(viewModel))
}
