/*
 * Acts as a one-shot pre-draw hook: when the next frame is about to be drawn, it detaches itself
 * and passes every captured view, state holder, threshold and output state to
 * pullVisualSystemInsets with isNewSession set to false. The caller registers it on the given
 * ViewTreeObserver. The MutableState fields are shared with that caller, so any writes made
 * through them are visible to it.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.LayoutDirection

private class VisualInsetsPreDrawOnce(
    private val viewTreeObserver: android.view.ViewTreeObserver,
    private val view: android.view.View,
    private val pxLeft: MutableState<Int>,
    private val pxRight: MutableState<Int>,
    private val pxTop: MutableState<Int>,
    private val pxNavBIgnoring: MutableState<Int>,
    private val pxNavBVisible: MutableState<Int>,
    private val pxTapBottom: MutableState<Int>,
    private val lastNonZeroBottomTs: MutableState<Long>,
    private val lastApplyTs: MutableState<Long>,
    private val layoutDir: LayoutDirection,
    private val threeButtonThrPx: Int,
    private val gestureCapPx: Int,
    private val stickMs: Long,
    private val minChangePx: Int,
    private val bottomChangePx: Int,
    private val outBotPx: MutableState<Int>,
    private val outStartPx: MutableState<Int>,
    private val outEndPx: MutableState<Int>,
    private val outTopPx: MutableState<Int>,
) : android.view.ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removing itself first makes it run only once per registration. It removes itself from
        // the observer captured at construction, so that observer must be the one it was added to.
        viewTreeObserver.removeOnPreDrawListener(this)
        pullVisualSystemInsets(
            view = view,
            pxLeft = pxLeft,
            pxRight = pxRight,
            pxTop = pxTop,
            pxNavBIgnoring = pxNavBIgnoring,
            pxNavBVisible = pxNavBVisible,
            pxTapBottom = pxTapBottom,
            lastNonZeroBottomTs = lastNonZeroBottomTs,
            lastApplyTs = lastApplyTs,
            layoutDir = layoutDir,
            threeButtonThrPx = threeButtonThrPx,
            gestureCapPx = gestureCapPx,
            stickMs = stickMs,
            minChangePx = minChangePx,
            bottomChangePx = bottomChangePx,
            outBotPx = outBotPx,
            outStartPx = outStartPx,
            outEndPx = outEndPx,
            outTopPx = outTopPx,
            isNewSession = false,
        )
        // Returning true lets the current draw pass go ahead.
        return true
    }
}
