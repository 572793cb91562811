/*
 * Holds the settings detail route that should be opened in a StateFlow and mirrors every change
 * into SavedStateHandle, so the value can be restored when the view model is rebuilt.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 通过 SavedStateHandle 保存期望打开的设置详情路由。
 */
class SettingsRouteSyncViewModel(
    app: Application,
    private val state: SavedStateHandle
) : AndroidViewModel(app) {

    /**
     * Seeded from the saved key, so after a restore collectors see the last route set, or null if
     * none was set.
     */
    private val _desired = MutableStateFlow<String?>(state[KEY])
    val desiredDetailRoute: StateFlow<String?> = _desired.asStateFlow()

    fun setDesiredDetail(routeName: String) {
        _desired.value = routeName
        state[KEY] = routeName // 持久化，避免重建后丢失
    }

    fun clearDesired() {
        _desired.value = null
        // Writing null keeps a restored instance from reopening the cleared route.
        state[KEY] = null
    }

    private companion object {
        const val KEY = "desired_detail_route"
    }
}
