/*
 * Keeps the settings UI damping label in step with the app DataStore, mapping snapshots through
 * DampingMappedFlow and dropping any that repeat the previous label.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context

import com.dormerex.NewTuner.data.appDataStore

import kotlinx.coroutines.flow.distinctUntilChanged

internal class DampingObserver(
    private val appContext: Context,
    private val model: SettingsViewModel
) {
    suspend operator fun invoke() {
        DampingMappedFlow(appContext.appDataStore.data)
            .distinctUntilChanged()
            .collect { v ->
                model._ui.emit(model._ui.value.copy(dampingLabel = v))
            }
    }
}
