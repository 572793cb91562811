/*
 * Sets the tuner middle style preference to INSTRUMENT_GUIDE, overwriting whatever style was
 * stored before.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

/**
 * 保存乐器引导模式。
 */
internal suspend fun Context.saveInstrumentGuideStyle() {
    // The write runs as a single atomic DataStore transaction.
    appDataStore.edit { prefs ->
        prefs[PrefKeys.TUNER_MID_STYLE] = "INSTRUMENT_GUIDE"
    }
}
