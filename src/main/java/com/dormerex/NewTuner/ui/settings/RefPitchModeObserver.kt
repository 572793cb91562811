/*
 * Keeps the settings UI reference pitch mode label in step with the app DataStore for as long as
 * its flow keeps emitting.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class RefPitchModeObserver(
    private val appContext: Context,
    private val model: SettingsViewModel
) {
    suspend operator fun invoke() {
        // A missing key maps to the fixed literal default, and unchanged values are skipped so
        // edits to other preferences cause no UI emission.
        appContext.appDataStore.data
            .map { prefs -> prefs[PrefKeys.REF_PITCH_MODE] ?: "固定音高" }
            .distinctUntilChanged()
            .collect { v -> model._ui.emit(model._ui.value.copy(refPitchModeLabel = v)) }
    }
}
