/*
 * When the continuous center index is more than 2.5 away from currentIndex, logs a warning with
 * both values and calls snapToCenterRobust with the centers, the viewport width, currentIndex and
 * a content width summed from both pads and all item widths.
 */
package com.dormerex.NewTuner.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import com.dormerex.NewTuner.logging.AppLog
import kotlin.math.abs

/**
 * 若连续插值得到的中心索引偏离 currentIndex 超过 2.5，则记录警告并将 currentIndex 重新对准视口中心。
 */
private suspend fun realignToCenter(
    currentIndex: Int,
    layoutCalc: LayoutCalc,
    itemWidthsPx: FloatArray,
    centersPx: FloatArray,
    viewportWidthPx: Float,
    scrollState: ScrollState,
    centerIndexContinuous: State<Float>
) {
    val approx = centerIndexContinuous.value
    // For example, approx 5.7 at index 3 differs by 2.7 and triggers the call, while 5.5 differs
    // by exactly 2.5 and does not.
    if (abs(approx - currentIndex) > 2.5f) {
        AppLog.w("NoteTickerBar",
            "Center far from current index; forcing re-align",
            minIntervalMs = 4_000,
            extra = mapOf("centerApprox" to approx, "currentIndex" to currentIndex)
        )
        val totalContentPx = layoutCalc.startPadPx + itemWidthsPx.sum() + layoutCalc.endPadPx
        snapToCenterRobust(centersPx, viewportWidthPx, scrollState, currentIndex, totalContentPx)
    }
}
