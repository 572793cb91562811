/*
 * Saves the title top style to the app preference store.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context

import androidx.datastore.preferences.core.edit

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

private suspend fun Context.setTopStyleTitle() {
    // Overwrites any earlier top style, such as TICKER.
    appDataStore.edit {
        it.set(PrefKeys.TUNER_TOP_STYLE, "TITLE")
    }
}
