/*
 * Keeps the UI state's a4Hz in step with the stored A4 value, using 440 when none is saved; it
 * suspends while collecting.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal suspend fun SettingsViewModel.observeA4(appContext: Context) {
    // distinctUntilChanged skips re-emitting when only other preferences change.
    appContext.appDataStore.data
        .map { prefs -> prefs[PrefKeys.A4_HZ] ?: 440 }
        .distinctUntilChanged()
        .collect { v ->
            _ui.emit(_ui.value.copy(a4Hz = v))
        }
}
