/*
 * Persists the keep-screen-on flag to the app's preferences DataStore.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore

suspend fun setKeepScreenOn(context: Context, checked: Boolean) {
    // The edit replaces any earlier value for this key and suspends until it is saved.
    context.getAppDataStore().edit { it[PrefKeys.KEEP_SCREEN_ON] = checked }
}
