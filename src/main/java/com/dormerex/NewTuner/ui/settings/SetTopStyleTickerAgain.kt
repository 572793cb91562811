/*
 * Saves the same ticker top style as setTopStyleTicker.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context

import androidx.datastore.preferences.core.edit

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

private suspend fun Context.setTopStyleTickerAgain() {
    // Suspends until saved; writing the same value again changes nothing.
    appDataStore.edit {
        it.set(PrefKeys.TUNER_TOP_STYLE, "TICKER")
    }
}
