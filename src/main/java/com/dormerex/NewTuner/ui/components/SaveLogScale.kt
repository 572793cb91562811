/*
 * Stores the log-scale flag in the app's preferences DataStore through persistScaleMode.
 */
package com.dormerex.NewTuner.ui.components

import android.content.Context

import androidx.datastore.preferences.core.edit

import com.dormerex.NewTuner.data.getAppDataStore

/**
 * Suspends until the edit has been written.
 */
suspend fun saveLogScale(context: Context, isLog: Boolean) {
    context.getAppDataStore().edit { prefs ->
        persistScaleMode(prefs, isLog)
    }
}
