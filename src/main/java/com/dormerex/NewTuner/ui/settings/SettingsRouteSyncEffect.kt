/*
 * In single-pane mode, pushes the desired detail route, or else the last known one, to the route
 * sync view model and blocks right-pane emits; in split mode it allows them.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

/**
 * single 模式下同步右侧详情路由，并关闭右侧 emit；split 模式下打开右侧 emit。
 */
class SettingsRouteSyncEffect(
    private val isSplit: Boolean,
    private val routeSyncVm: SettingsRouteSyncViewModel,
    private val desiredDetailRouteName: State<String?>,
    private val lastKnownDetail: MutableState<String?>,
    private val rightCanEmit: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (!isSplit) {
            val desiredRoute = desiredDetailRouteName.value ?: lastKnownDetail.value
            // Nothing is set when both routes are null.
            desiredRoute?.let { routeSyncVm.setDesiredDetail(it) }
            rightCanEmit.value = false
        } else {
            rightCanEmit.value = true
        }
    }
}
