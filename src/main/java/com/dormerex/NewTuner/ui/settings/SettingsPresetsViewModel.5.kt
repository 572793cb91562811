/*
 * Applies a saved settings preset, either custom or system, to the app's preferences DataStore and
 * reports the outcome to the UI. applyPreset does its work on the IO dispatcher. It looks the
 * preset up in the cached lists first and falls back to the repository. It then writes every
 * usable item in one DataStore edit, shows progress through _ui, emits a toast through _events,
 * and calls refresh() on success.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.SettingsPresetsRepository
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SettingsPresetsViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = SettingsPresetsRepository(application)
    private val prefsDataStore = application.dataStore
    /**
     * The state starts in loading mode, before any lists have been read.
     */
    private val _ui = MutableStateFlow(UiState(loading = true))
    /**
     * The buffer lets the non-suspending tryEmit calls below queue up to 32 undelivered events for
     * slow collectors; once it is full, tryEmit returns false and the toast is lost.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 32)

    /**
     * Volatile because applyPreset reads these caches from an IO thread.
     */
    @Volatile
    private var cachedPresets: List<SettingsPresetsRepository.SettingsPreset> = emptyList()
    @Volatile
    private var cachedSystemPresets: List<SettingsPresetsRepository.SettingsPreset> = emptyList()

    /**
     * Returns at once: the lookup and write happen in a coroutine, and only the dialog dismissal
     * runs synchronously.
     */
    fun applyPreset(source: PresetSource, presetId: String) {
        AppLog.info("PresetsVM") { "applyPreset start source=$source presetId=$presetId" }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _ui.value = _ui.value.copy(status = "正在应用预设…")
                val preset = if (source == PresetSource.CUSTOM) {
                    // A cache miss, such as an empty cache before the first load, falls back to
                    // reading the repository's full list.
                    cachedPresets.firstOrNull { it.id == presetId } ?: repo.listPresets().firstOrNull { it.id == presetId }
                } else {
                    cachedSystemPresets.firstOrNull { it.id == presetId } ?: repo.listSystemPresets().firstOrNull { it.id == presetId }
                }
                if (preset == null) {
                    AppLog.error("PresetsVM") { "applyPreset failed preset not found source=$source presetId=$presetId" }
                    // Throwing sends the not-found case through the same catch path, so the user
                    // gets a failure toast and the status is cleared.
                    throw IllegalStateException("Preset not found")
                }
                // Counts every item, including ones skipped below for a null value or an unknown
                // type.
                val appliedCount = preset.items.size
                prefsDataStore.edit { prefs ->
                    for (item in preset.items) {
                        // The typed key is borrowed from an entry already stored; a key name not
                        // yet in the store gets a new key of the item's type. The cast lets one
                        // loop write any value type.
                        @Suppress("UNCHECKED_CAST")
                        val key = (prefs.asMap().entries
                            .firstOrNull { it.key.name == item.key }
                            ?.key
                            ?: when (item.type.lowercase()) {
                                "boolean" -> booleanPreferencesKey(item.key)
                                "int" -> intPreferencesKey(item.key)
                                "long" -> longPreferencesKey(item.key)
                                "float" -> floatPreferencesKey(item.key)
                                "double" -> doublePreferencesKey(item.key)
                                "string" -> stringPreferencesKey(item.key)
                                else -> continue
                            }) as Preferences.Key<Any>
                        // Unparseable values fall back to defaults: an int item "abc" stores 0,
                        // and a boolean item "TRUE" stores false because toBooleanStrictOrNull
                        // accepts only exact lowercase "true" or "false".
                        val raw = item.value ?: continue
                        // The stored value's type follows item.type, even when the key was
                        // borrowed from an existing entry.
                        when (item.type.lowercase()) {
                            "boolean" -> prefs[key] = raw.toBooleanStrictOrNull() ?: false
                            "int" -> prefs[key] = raw.toIntOrNull() ?: 0
                            "long" -> prefs[key] = raw.toLongOrNull() ?: 0L
                            "float" -> prefs[key] = raw.toFloatOrNull() ?: 0f
                            "double" -> prefs[key] = raw.toDoubleOrNull() ?: 0.0
                            "string" -> prefs[key] = raw
                            else -> {
                                // ignore
                            }
                        }
                    }
                }
                AppLog.info("PresetsVM") { "applyPreset success source=$source presetId=$presetId name=${preset.name} keys=$appliedCount" }
                val msg = if (source == PresetSource.SYSTEM) "已应用系统预设：" + preset.name else "已应用预设：" + preset.name
                _events.tryEmit(UiEvent.Toast(msg))
                // Reloads the lists so the UI reflects the newly applied values.
                refresh()
            } catch (e: Throwable) {
                AppLog.error("PresetsVM", AppLog.Opts(err = e)) { "applyPreset failed source=$source presetId=$presetId msg=${e.message ?: "unknown"}" }
                _events.tryEmit(UiEvent.Toast("应用失败：" + (e.message ?: "未知错误")))
                _ui.value = _ui.value.copy(status = null)
            }
        }
        // Runs on the calling thread, before the launched coroutine has finished or failed.
        dismissDialog()
    }

    /**
     * Chooses which preset list applyPreset searches and which toast text it shows.
     */
    enum class PresetSource { SYSTEM, CUSTOM }

    private companion object
}
