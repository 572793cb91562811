/*
 * Keeps the settings UI notation label in step with the notation preference in the app DataStore,
 * suspending for as long as the DataStore flow keeps emitting.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.services.NotationKey
import com.dormerex.NewTuner.services.parseNotationKey

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class NotationObserver(
    private val appContext: Context,
    private val model: SettingsViewModel
) {
    suspend operator fun invoke() {
        // A missing key falls back to NotationKey.EN's string, and distinctUntilChanged drops
        // snapshots where only other preferences changed.
        appContext.appDataStore.data
            .map { prefs -> prefs[PrefKeys.NOTATION] ?: NotationKey.EN.toString() }
            .distinctUntilChanged()
            .collect { raw ->
                val k = parseNotationKey(raw)
                // Only notationLabel is replaced; the other fields are copied from the current UI
                // value.
                model._ui.emit(model._ui.value.copy(notationLabel = model.notationTitleOf(k)))
            }
    }
}
