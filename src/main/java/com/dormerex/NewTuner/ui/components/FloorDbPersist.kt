package com.dormerex.NewTuner.ui.components

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore

/**
 * 将最新“底噪阈值(dB)”写入 DataStore（常规 Preference；单一键）
 *
 * 说明：
 * - 通过 getAppDataStore 取得 DataStore，再 edit 写入。
 */
internal suspend fun persistFloorDbLast(context: Context, newVal: Float) {
    // Writes a single key. The collector reads it back, using -90 when it is absent.
    context.getAppDataStore().edit { it[PrefKeys.HEATMAP_FLOOR_DB_LAST] = newVal }
}
