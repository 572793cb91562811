package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import kotlin.math.abs

/**
 * 滑条的按压与拖动门控：按下时置 pressed；按在轨道上（拇指以外）时，
 * 拖动超过 touch slop 后按相对位移换算数值，未拖动则按 step 向按下一侧步进。
 * 轨道 bounds 未知、按在轨道外或按在拇指上时，只在 Final 上等到全部抬起。
 */
private suspend fun PointerInputScope.pressScaleAndThumbDragGateNoJump(
    /** 按压状态回调，手势结束时恢复为 false。 */
    setPressed: (Boolean) -> Unit,
    trackBoundsInRootState: State<Rect?>,
    sliderOriginInRootState: State<Offset>,
    fractionState: State<Float>,
    isRtlState: State<Boolean>,
    currentValueState: State<Float>,
    min: Float,
    max: Float,
    applyRawState: State<(Float) -> Unit>,
    /** 轻点轨道（未拖动）时的步进量。 */
    step: Float,
    thumbHitRadius: Dp,
) = awaitEachGesture {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    setPressed(true)
    // 无论手势如何结束，都须把 pressed 清零（用 try + finally 收尾）。
    try {
        val track = trackBoundsInRootState.value
        // Track bounds are in root coordinates, so the local down position is shifted by the
        // slider origin.
        val rootDown = sliderOriginInRootState.value + down.position
        if (track == null) {
            // 轨道 bounds 尚未测得：只等到全部抬起。
            var e = awaitPointerEvent(PointerEventPass.Final)
            while (e.changes.any { it.pressed }) {
                e = awaitPointerEvent(PointerEventPass.Final)
            }
            return@awaitEachGesture
        }
        if (!track.contains(rootDown)) {
            var e = awaitPointerEvent(PointerEventPass.Final)
            while (e.changes.any { it.pressed }) {
                e = awaitPointerEvent(PointerEventPass.Final)
            }
            return@awaitEachGesture
        }
        val t = fractionState.value.coerceIn(0f, 1f)
        val ltrX =
            // 拇指中心 x：RTL 时从轨道右侧起算。
            if (isRtlState.value) {
                track.right - (track.right - track.left) * t
            } else {
                track.left + (track.right - track.left) * t
            }
        val yM = track.center.y
        val hr = thumbHitRadius
        val hp = hr.toPx()
        val thumbArea = Rect(ltrX - hp, yM - hp, ltrX + hp, yM + hp)
        if (thumbArea.contains(rootDown)) {
            // 按在拇指上：不消费，只等到全部抬起。
            var e = awaitPointerEvent(PointerEventPass.Final)
            while (e.changes.any { it.pressed }) {
                e = awaitPointerEvent(PointerEventPass.Final)
            }
            return@awaitEachGesture
        }
        // Consumed only after ruling out the thumb and off-track presses, which stay unconsumed.
        down.consume()
        // 记录按下时的数值与位置，用于相对拖动。
        val v0 = currentValueState.value
        val x0 = rootDown.x
        // Kept at least 1 so a zero-width track cannot divide by zero.
        val wTrack = (track.right - track.left).coerceAtLeast(1f)
        val slop = viewConfiguration.touchSlop
        var dragged = false
        while (true) {
            val e = awaitPointerEvent(PointerEventPass.Initial)
            // Follows the pointer that went down; if its change is absent from this event, the
            // first change is used instead.
            val c = e.changes.firstOrNull { it.id == down.id } ?: e.changes.first()
            if (!c.pressed) {
                break
            }
            val nxR = sliderOriginInRootState.value + c.position
            val dx = nxR.x - x0
            // Once horizontal movement passes slop, dragging stays on; vertical movement never
            // starts it.
            if (!dragged && abs(dx) > slop) {
                dragged = true
            }
            if (dragged) {
                val sign = if (isRtlState.value) -1f else 1f
                // Dragging is relative to the value at press time, so the value does not jump to
                // the touch point. Example: min 0, max 10, v0 4, width 200, dx 50 gives 0.4 + 0.25
                // = 0.65, so 6.5 (RTL: 0.15, so 1.5).
                val f00 = ((v0 - min) / (max - min)).coerceIn(0f, 1f)
                val t1 = (f00 + sign * (dx / wTrack)).coerceIn(0f, 1f)
                applyRawState.value(min + t1 * (max - min))
            }
            // 按住期间消费本事件的全部变化。
            e.changes.forEach { it.consume() }
        }
        if (!dragged) {
            val rtl0 = isRtlState.value
            // Tap steps toward the pressed side: right of the thumb raises the value in LTR, left
            // of it raises it in RTL.
            val beforeThumb = rootDown.x < ltrX
            val lateralIsHigher =
                if (rtl0) {
                    beforeThumb
                } else {
                    !beforeThumb
                }
            val st =
                (if (lateralIsHigher) 1f else -1f) * step
            applyRawState.value(v0 + st)
        }
    } finally {
        setPressed(false)
    }
}
