/*
 * Persists the high-precision tuner flag to the app's preferences DataStore.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore

suspend fun setHighPrecisionMode(context: Context, on: Boolean) {
    // Suspends until the edit is written; false is stored as a value, not cleared.
    context.getAppDataStore().edit { it[PrefKeys.TUNER_HIGH_PRECISION] = on }
}
