/*
 * Copies the saved current-instrument id into the UI state, using a fixed default id when none is
 * stored.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

internal suspend fun TunerViewModel.syncInstrument(appContext: Context) {
    // Any preference write re-emits this flow, so distinctUntilChanged drops emissions where the
    // id has not changed.
    appContext.appDataStore.data
        .map { prefs -> prefs[PrefKeys.CURRENT_INSTRUMENT] ?: "\u5409\u4ed6" }
        .distinctUntilChanged()
        .collect { id ->
            _uiState.update { it.copy(currentInstrument = id) }
        }
}
