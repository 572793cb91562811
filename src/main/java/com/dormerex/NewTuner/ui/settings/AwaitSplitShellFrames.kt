/*
 * Sets three Compose state flags across two successive frames: readyToSync after the first frame,
 * then both emit flags after the second.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

private suspend fun awaitSplitShellFrames(
    readyToSync: MutableState<Boolean>,
    singleCanEmit: MutableState<Boolean>,
    rightCanEmit: MutableState<Boolean>,
) {
    withFrameNanos { }
    readyToSync.value = true
    // This second frame wait keeps both emit flags false for one full frame after readyToSync
    // turns true.
    withFrameNanos { }
    singleCanEmit.value = true
    rightCanEmit.value = true
}
