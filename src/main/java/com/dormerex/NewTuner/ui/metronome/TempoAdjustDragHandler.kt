/*
 * Turns horizontal drags into BPM steps: distance accumulates, each whole stepPx crossed goes to
 * onBpmDelta with its sign, and a throttled haptic burst follows. Per-gesture state lives in
 * locals that are reset on drag end or cancel.
 */
package com.dormerex.NewTuner.ui.metronome

import android.os.SystemClock
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * BPM 横向拖动调节：按累积位移换档，带触感节流与单次 Tick 数上限。
 */
internal class TempoAdjustDragHandler(
    private val haptic: HapticFeedback,
    private val stepPx: Float,
    private val onBpmDelta: (Int) -> Unit,
    private val coroutineScope: CoroutineScope,
) {
    suspend operator fun invoke(scope: PointerInputScope) = scope.run {
        var acc = 0f
        var dragging = false
        var lastTickMs = 0L
        var tickDelayedJob: Job? = null

        fun emitTicks(ticks: Int, absDx: Float) {
            // Faster moves shorten the minimum gap between bursts: a 10 px drag event gives 22 ms,
            // and about 34 px or more hits the 8 ms floor.
            val interval = (28f - absDx * 0.6f).coerceIn(8f, 28f).toLong()
            val now = SystemClock.uptimeMillis()
            if (now - lastTickMs < interval) return
            lastTickMs = now
            // At most 6 ticks per burst, and a new burst cancels any unfinished one.
            val n = min(ticks, 6)
            tickDelayedJob?.cancel()
            tickDelayedJob = coroutineScope.launch {
                repeat(n) {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    delay(8)
                }
            }
        }

        detectHorizontalDragGestures(
            onDragEnd = {
                acc = 0f
                dragging = false
                tickDelayedJob?.cancel()
            },
            onDragCancel = {
                acc = 0f
                dragging = false
                tickDelayedJob?.cancel()
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                if (!dragging) {
                    // One tick marks the start of a drag, before any step is crossed.
                    dragging = true
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
                acc += dragAmount
                val d = (acc / stepPx).toInt()
                if (d != 0) {
                    onBpmDelta(d)
                    acc -= d * stepPx
                    emitTicks(kotlin.math.abs(d), kotlin.math.abs(dragAmount))
                }
            },
        )
    }
}
