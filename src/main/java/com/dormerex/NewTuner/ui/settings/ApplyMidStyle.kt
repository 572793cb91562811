/*
 * Writes INSTRUMENT_GUIDE under the mid-style key, the same value midStyleOf returns when the key
 * is unset.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context

import androidx.datastore.preferences.core.edit

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

suspend fun Context.applyMidStyle() {
    appDataStore.edit { prefs ->
        prefs[PrefKeys.TUNER_MID_STYLE] = "INSTRUMENT_GUIDE"
    }
}
