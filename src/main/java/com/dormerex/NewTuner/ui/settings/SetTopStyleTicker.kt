/*
 * Saves the ticker top style to the app preference store.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context

import androidx.datastore.preferences.core.edit

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

private suspend fun Context.setTopStyleTicker() {
    // Suspends until the write is saved.
    appDataStore.edit {
        it.set(PrefKeys.TUNER_TOP_STYLE, "TICKER")
    }
}
