/*
 * Saves "HISTORY" as the tuner mid style in the app's preferences DataStore.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context

import androidx.datastore.preferences.core.edit

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore

suspend fun saveHistoryStyleFirst(ctx: Context) {
    val store = getAppDataStore(ctx)
    // Suspends until the edit is committed, replacing any earlier style string.
    store.edit { it[PrefKeys.TUNER_MID_STYLE] = "HISTORY" }
}
