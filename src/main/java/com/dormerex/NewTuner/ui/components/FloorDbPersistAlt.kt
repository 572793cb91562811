package com.dormerex.NewTuner.ui.components

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore

/**
 * Persists the latest floor dB value under the same preference key as persistFloorDbLast.
 */
internal suspend fun persistFloorDbLastAlt(context: Context, newVal: Float) {
    // Same key as persistFloorDbLast, so each call overwrites the other's last value.
    context.getAppDataStore().edit { it[PrefKeys.HEATMAP_FLOOR_DB_LAST] = newVal }
}
