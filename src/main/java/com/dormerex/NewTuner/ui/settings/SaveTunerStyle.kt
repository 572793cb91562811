/*
 * Persists COMBINED_METER as the tuner middle style, suspending until DataStore finishes the
 * write.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

/** 把「调音中间卡片样式」保存为 COMBINED_METER */
internal suspend fun Context.saveTunerStyle() {
    // Calling it again rewrites the same value, leaving the preference unchanged.
    appDataStore.edit { prefs ->
        prefs[PrefKeys.TUNER_MID_STYLE] = "COMBINED_METER"
    }
}
