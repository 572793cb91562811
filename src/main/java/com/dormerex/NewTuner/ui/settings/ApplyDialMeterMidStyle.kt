/*
 * Writes DIALMETER under the tuner mid-style key via a suspending DataStore edit, overwriting any
 * earlier value.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context

import androidx.datastore.preferences.core.edit

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

suspend fun Context.applyDialMeterMidStyle() {
    appDataStore.edit { prefs ->
        prefs[PrefKeys.TUNER_MID_STYLE] = "DIALMETER"
    }
}
