/*
 * Writes the reference-tone EQ switch state into the app DataStore from a coroutine on the given
 * scope; a null context throws inside that coroutine.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun refToneEqSwitchEffect(scope: CoroutineScope, ctx: Context?, checked: Boolean) {
    scope.launch {
        ctx!!.getAppDataStore().edit { prefs ->
        prefs[PrefKeys.REF_EQ_ENABLED] = checked
        }
    }
}
