/*
 * Records legal consent by copying the stored remote legal version into the confirmed version and
 * hiding the dialog for good, then runs ad SDK setup and updates the two UI flags.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.ad.AdSdkInitializer
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import kotlinx.coroutines.flow.first

private suspend fun loadLegalConsent(
    context: Context,
    hasConsent: MutableState<Boolean>,
    legalDialogVisible: MutableState<Boolean>
) {
    // A missing remote version counts as 0, so 0 is then saved as the confirmed version.
    val remoteVersion = context.getAppDataStore().data.first()[PrefKeys.LEGAL_REMOTE_VERSION] ?: 0
    context.getAppDataStore().edit { prefs ->
        prefs[PrefKeys.LEGAL_CONFIRMED_VERSION] = remoteVersion
        prefs[PrefKeys.LEGAL_SHOULD_SHOW_DIALOG] = false
    }
    AdSdkInitializer.ensureInitIfConsented(context.applicationContext)
    // The UI flags change only after the preference edit returns, so a failed edit leaves both
    // untouched.
    hasConsent.value = true
    legalDialogVisible.value = false
}
