/*
 * Persists whether the tuner's landscape mode is enabled in the app's preferences DataStore.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore

suspend fun setLandscapeMode(context: Context, checked: Boolean) {
    // Suspends until the change is saved; other keys in the store are left untouched.
    context.getAppDataStore().edit { it[PrefKeys.TUNER_LANDSCAPE_ENABLED] = checked }
}
