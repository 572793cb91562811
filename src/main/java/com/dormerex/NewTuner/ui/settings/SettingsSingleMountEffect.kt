/*
 * Finishes the first single-pane mount: once readyToSync is true it waits a frame, then clears
 * singleJustMounted and enables clearing on the list.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import kotlinx.coroutines.CoroutineScope

/**
 * 首次挂载收尾：readyToSync 为真时等待一帧，
 * 再把 singleJustMounted 收掉，同时把 allowClearOnList 打开。
 */
class SettingsSingleMountEffect(
    private val readyToSync: MutableState<Boolean>,
    private val singleJustMounted: MutableState<Boolean>,
    private val allowClearOnList: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Returns without changing anything while not ready to sync.
        if (!readyToSync.value) return
        // 让出一帧
        withFrameNanos { }
        singleJustMounted.value = false
        allowClearOnList.value = true
    }
}
