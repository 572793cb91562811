/*
 * Writes SPECTRUM under the mid-style key; edit suspends until DataStore has committed the change.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context

import androidx.datastore.preferences.core.edit

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

suspend fun Context.applySpectrumMidStyle() {
    appDataStore.edit { prefs ->
        prefs[PrefKeys.TUNER_MID_STYLE] = "SPECTRUM"
    }
}
