/*
 * Writes the "HISTORY" tuner mid style to the app's preferences DataStore.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context

import androidx.datastore.preferences.core.edit

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore

suspend fun saveHistoryStyleSecond(ctx: Context) {
    val store = getAppDataStore(ctx)
    // The key holds one value, so this write replaces any earlier style choice.
    store.edit { it[PrefKeys.TUNER_MID_STYLE] = "HISTORY" }
}
