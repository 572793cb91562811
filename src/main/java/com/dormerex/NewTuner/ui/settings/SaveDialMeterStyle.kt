/*
 * Records the dial-meter choice as the tuner middle style, replacing any style stored earlier.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

internal suspend fun Context.saveDialMeterStyle() {
    // edit applies the change atomically and returns once it is persisted.
    appDataStore.edit { p ->
        p[PrefKeys.TUNER_MID_STYLE] = "DIALMETER"
    }
}
