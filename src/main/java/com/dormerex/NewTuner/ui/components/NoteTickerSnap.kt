package com.dormerex.NewTuner.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.withFrameNanos
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Scrolls without animation so item [index] sits in the middle of the viewport (clamped at both ends),
 * retrying a few times while the scroll range is still being measured. Returns whether it landed
 * within one pixel.
 */
internal suspend fun snapToCenterRobust(
    centersPx: FloatArray,
    viewportWidthPx: Float,
    scrollState: ScrollState,
    index: Int,
    totalContentPx: Float
): Boolean {
    if (index !in centersPx.indices || viewportWidthPx <= 0f) return false
    val maxScroll = (totalContentPx - viewportWidthPx).roundToInt().coerceAtLeast(0)
    val target = (centersPx[index] - viewportWidthPx / 2f).roundToInt().coerceIn(0, maxScroll)
    repeat(3) {
        scrollState.scrollTo(target.coerceAtMost(scrollState.maxValue))
        if (abs(scrollState.value - target) <= 1) return true
        withFrameNanos { }
    }
    return false
}
