/*
 * One-shot pre-draw hook that calls pull just before the next frame is drawn, passing the view,
 * the nav bar, cutout, status bar, gesture and tap inset states, the timestamp states, the output
 * pixel states and the fixed thresholds. The listener removes itself before calling pull, so one
 * registration leads to at most one pull. The MutableState objects are passed by reference, so
 * anything pull writes into them is seen by every composable that reads the same state objects.
 * The plain values, such as stickMs, minChangePx and approxEpsPx, are captured when the listener
 * is built and are passed on unchanged.
 */
package com.dormerex.NewTuner.ui.tuner

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.LayoutDirection

class LandscapeInsetsPreDrawListener internal constructor(
    private val vto: ViewTreeObserver,
    private val view: View,
    private val navL: MutableState<Int>,
    private val navR: MutableState<Int>,
    private val navT: MutableState<Int>,
    private val navBIgn: MutableState<Int>,
    private val navBVisible: MutableState<Int>,
    private val cutL: MutableState<Int>,
    private val cutR: MutableState<Int>,
    private val cutT: MutableState<Int>,
    private val statT: MutableState<Int>,
    private val statB: MutableState<Int>,
    private val gestL: MutableState<Int>,
    private val gestR: MutableState<Int>,
    private val gestB: MutableState<Int>,
    private val tapB: MutableState<Int>,
    private val lastNonZeroBottomTs: MutableState<Long>,
    private val threeButtonThrPx: Int,
    private val gestureCapPx: Int,
    private val rotationKey: Int,
    private val layoutDir: LayoutDirection,
    private val stickMs: Long,
    private val minChangePx: Int,
    private val bottomChangePx: Int,
    private val lastNonZeroStartTs: MutableState<Long>,
    private val lastNonZeroEndTs: MutableState<Long>,
    private val lastNonZeroTopTs: MutableState<Long>,
    private val outBotPx: MutableState<Int>,
    private val outStartPx: MutableState<Int>,
    private val suppressSideStickUntil: MutableState<Long>,
    private val approxEpsPx: Int,
    private val outEndPx: MutableState<Int>,
    private val outTopPx: MutableState<Int>
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removing itself first means a later pre-draw pass will not call pull again unless the
        // listener is added once more; vto must be the observer it was registered on.
        vto.removeOnPreDrawListener(this)
        pull(
            view,
            navL,
            navR,
            navT,
            navBIgn,
            navBVisible,
            cutL,
            cutR,
            cutT,
            statT,
            statB,
            gestL,
            gestR,
            gestB,
            tapB,
            lastNonZeroBottomTs,
            threeButtonThrPx,
            gestureCapPx,
            rotationKey,
            layoutDir,
            stickMs,
            minChangePx,
            bottomChangePx,
            lastNonZeroStartTs,
            lastNonZeroEndTs,
            lastNonZeroTopTs,
            outBotPx,
            outStartPx,
            suppressSideStickUntil,
            approxEpsPx,
            outEndPx,
            outTopPx,
            false
        )
        // Returning true lets this frame draw instead of cancelling it.
        return true
    }
}
