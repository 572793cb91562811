/*
 * Persists in one DataStore edit that the microphone pre-dialog was accepted: it stops showing and
 * the acceptance flag becomes true.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

private suspend fun saveMicPreDialogAccepted(context: Context) {
    context.appDataStore.edit { preferences ->
        preferences[PrefKeys.TUNER_MIC_PRE_DIALOG_SHOULD_SHOW] = false
        preferences[PrefKeys.TUNER_MIC_PRE_DIALOG_USER_ACCEPTED] = true
    }
}
