/*
 * Loads and saves the temperament settings in the app_data DataStore. load fills a default for
 * each missing key, so a fresh store gives mode "十二平均律", display name equal to the mode, and the
 * Custom preset id. getCurrentPresetId blocks its caller until a full load finishes.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** 已保存的律制设置：类型、十二个音分偏移、显示名与预置 id。 */
data class TemperamentConfig(val mode: String, val offsets: List<String>, val displayName: String, val presetId: String)

/**
 * 律制设置的读写，存于 app_data（键见 [PrefKeys.TEMPERAMENT] 等），写入经 [saveTemperamentPreferences]。
 */
class TemperamentRepository(context: Context) {
    /**
     * Only the application context's store is kept; the constructor's context is not stored as a
     * field.
     */
    private val store = context.applicationContext.appDataStore

    suspend fun load(): TemperamentConfig {
        // first() reads a single snapshot, so edits made after this call are not reflected in the
        // result.
        val p = store.data.first()
        val mode = p[PrefKeys.TEMPERAMENT] ?: "十二平均律"
        // displayName falls back to the mode, so a config saved without a name still shows its
        // mode.
        return TemperamentConfig(
            mode = mode,
            offsets = parseTemperamentOffsets(p[PrefKeys.CENTS_OFFSETS]),
            displayName = p[PrefKeys.TEMPERAMENT_NAME] ?: mode,
            presetId = p[PrefKeys.TEMPERAMENT_PRESET] ?: TemperamentPreset.Custom.id,
        )
    }

    suspend fun save(mode: String, values: List<String>, displayName: String, preset: TemperamentPreset) {
        store.edit { saveTemperamentPreferences(it, mode, values, displayName, preset) }
    }

    /** 阻塞读取当前预置 id（页面 onDispose 中调用）。 */
    fun getCurrentPresetId(): String = runBlocking { load().presetId }
}
