/*
 * Overwrites the tuner middle style preference with the string HEATMAP, from a suspending context.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

/** 同样将 HEATMAP 样式写入 DataStore，供另一处入口使用。 */
internal suspend fun Context.saveHeatmapStyleAlt() {
    // Only this key changes; every other stored preference is kept.
    appDataStore.edit { p ->
        p[PrefKeys.TUNER_MID_STYLE] = "HEATMAP"
    }
}
