/*
 * Stores the heatmap FFT size from a Compose state in the app's preferences DataStore.
 */
package com.dormerex.NewTuner.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.edit

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore

/**
 * Saves the state's value as it is at call time, so later changes need another call.
 */
suspend fun saveFftN(context: Context, fftN: MutableState<Int>) {
    context.getAppDataStore().edit { prefs ->
        prefs[PrefKeys.HEATMAP_FFT_N] = fftN.value
    }
}
