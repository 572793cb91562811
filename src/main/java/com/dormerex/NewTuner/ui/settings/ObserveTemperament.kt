/*
 * Streams the chosen temperament name from the app DataStore into the settings UI state's
 * temperament label.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** 观察用户在设置里选择的律制变化，写入 UI 状态。 */
internal suspend fun observeTemperament(
    appContext: Context,
    model: SettingsViewModel,
) {
    // Prefers TEMPERAMENT_NAME, then TEMPERAMENT, then the default; for example, with only
    // TEMPERAMENT stored its value is used, and equal results are skipped.
    appContext.appDataStore.data
        .map { prefs ->
            prefs[PrefKeys.TEMPERAMENT_NAME]
                ?: prefs[PrefKeys.TEMPERAMENT]
                ?: "十二平均律"
        }
        .distinctUntilChanged()
        .collect { name ->
            model._ui.emit(model._ui.value.copy(temperamentLabel = name))
        }
}
