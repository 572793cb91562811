/*
 * Streams the saved reference-tone engine name from the app DataStore into the settings UI state,
 * replacing only its engine label.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** 观察参考音引擎偏好（缺省为“自动”），写入 UI 状态。 */
internal suspend fun observeRefToneEngine(
    appContext: Context,
    model: SettingsViewModel,
) {
    // Collects until cancelled; distinctUntilChanged skips emissions when other preference keys
    // change but the engine value stays equal.
    appContext.appDataStore.data
        .map { prefs -> prefs[PrefKeys.REF_TONE_ENGINE] ?: "自动" }
        .distinctUntilChanged()
        .collect { engine ->
            model._ui.emit(model._ui.value.copy(refToneEngineLabel = engine))
        }
}
