/*
 * Persists in one DataStore edit that the microphone pre-dialog was declined: it stops showing,
 * and the acceptance flag is set false, overwriting any earlier true.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

private suspend fun saveMicPreDialogDeclined(context: Context) {
    context.appDataStore.edit { preferences ->
        preferences[PrefKeys.TUNER_MIC_PRE_DIALOG_SHOULD_SHOW] = false
        // 用户选择取消也视为“已做过决定”，后续不重复弹框。
        preferences[PrefKeys.TUNER_MIC_PRE_DIALOG_USER_ACCEPTED] = false
    }
}
