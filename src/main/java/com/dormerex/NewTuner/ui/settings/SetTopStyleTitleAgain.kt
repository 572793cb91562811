/*
 * Saves the same title top style as setTopStyleTitle.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context

import androidx.datastore.preferences.core.edit

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

private suspend fun Context.setTopStyleTitleAgain() {
    // Suspends until saved; a later top-style write replaces it.
    appDataStore.edit {
        it.set(PrefKeys.TUNER_TOP_STYLE, "TITLE")
    }
}
