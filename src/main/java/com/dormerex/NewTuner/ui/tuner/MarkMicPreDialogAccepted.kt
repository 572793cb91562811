/*
 * Writes into a preferences edit in progress that the microphone pre-dialog was accepted and
 * should stop showing.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

private suspend fun markMicPreDialogAccepted(preferences: MutablePreferences) {
    preferences[PrefKeys.TUNER_MIC_PRE_DIALOG_SHOULD_SHOW] = false
    preferences[PrefKeys.TUNER_MIC_PRE_DIALOG_USER_ACCEPTED] = true
}
