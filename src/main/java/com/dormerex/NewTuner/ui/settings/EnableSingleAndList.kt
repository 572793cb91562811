package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

/**
 * Enable single-detail emission and list clear after the next frame in non-split mode
 * when ready to sync.
 */
internal suspend fun enableSingleAndList(
    isSplit: Boolean,
    singleCanEmit: MutableState<Boolean>,
    allowClearOnList: MutableState<Boolean>,
    readyToSync: MutableState<Boolean>
) {
    // Both flags are cleared first, so split mode or an unready sync leaves them off.
    singleCanEmit.value = false
    allowClearOnList.value = false
    if (!isSplit && readyToSync.value) {
        // Waits one frame before enabling them again.
        withFrameNanos { }
        singleCanEmit.value = true
        allowClearOnList.value = true
    }
}
