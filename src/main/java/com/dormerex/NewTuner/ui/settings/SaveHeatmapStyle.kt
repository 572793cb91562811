/*
 * Stores HEATMAP as the tuner middle style; a coroutine caller waits until the write completes.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

/** 将调音盘样式写入 DataStore */
internal suspend fun Context.saveHeatmapStyle() {
    // Other preference keys stay as they were.
    appDataStore.edit { p ->
        p[PrefKeys.TUNER_MID_STYLE] = "HEATMAP"
    }
}
