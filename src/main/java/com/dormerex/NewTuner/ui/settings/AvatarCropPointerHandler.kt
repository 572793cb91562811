/*
 * Turns raw pointer events into pan and pinch-zoom updates, written straight into the shared
 * MutableState fields that the crop screen reads. One loop sorts each event by how many pointers
 * are pressed: none resets tracking, one pans, and two or more derive a centroid and average span
 * that drive both zoom and pan. The previous centroid and span persist across loop iterations, so
 * each multi-finger delta is measured against the last multi-finger event. Scale is written before
 * the pan in the same event, so that pan reaches clampOffset with the new scale.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs

/**
 * 平移/缩放手势 PointerInput。
 * - 单指：平移（灵敏度 `panSensitivity` 倍）。
 * - 多指：按各指到重心的平均距离变化计算缩放倍数，目标值 clamp 到
 *   [max(1, minScale), max(maxScale, 下限)]，再按倍数变化幅度（0.15~1）做插值；
 *   同时跟随重心移动做平移（同样受 panSensitivity 影响）。
 *
 * 使用 `awaitPointerEventScope` + `awaitPointerEvent()` 循环，且不显式 consume pointer 事件。
 */
internal class AvatarCropPointerHandler(
    private val containerSize: MutableState<IntSize>,
    private val offset: MutableState<Offset>,
    private val scale: MutableState<Float>,
    private val imageSize: MutableState<IntSize>,
    private val minScale: MutableState<Float>,
    private val maxScale: MutableState<Float>,
) : PointerInputEventHandler {

    /** 平移灵敏度倍率。 */
    private val panSensitivity: Float = 1.4f

    override suspend fun PointerInputScope.invoke() {
        // With a zero container size the handler returns before listening, so no gesture is
        // processed.
        if (containerSize.value == IntSize.Zero) return
        awaitPointerEventScope {
            var lastCentroid: Offset? = null
            var lastSpan: Float? = null
            while (true) {
                val event = awaitPointerEvent()
                val active = event.changes.filter { it.pressed }
                when (active.size) {
                    0 -> {
                        lastCentroid = null
                        lastSpan = null
                    }

                    1 -> {
                        // Clearing both baselines means that when fingers land again, the first
                        // multi-finger event only records a baseline instead of zooming or panning
                        // against stale values.
                        lastSpan = null
                        lastCentroid = null
                        // A 10 px drag with sensitivity 1.4 moves the offset by 14 px.
                        val panChange = active[0].positionChange()
                        if (panChange != Offset.Zero) {
                            offset.value = clampOffset(
                                offset.value + panChange * panSensitivity,
                                scale.value,
                                containerSize.value,
                                imageSize.value
                            )
                        }
                    }

                    else -> {
                        val centroid = active
                            .map { it.position }
                            .reduce { a, b -> a + b } / active.size.toFloat()
                        val span = active
                            .map { (it.position - centroid).distance() }
                            .average()
                            .toFloat()

                        val prevSpan = lastSpan
                        // The first multi-finger event only records a baseline, and a zero span is
                        // skipped because it would divide by zero.
                        if (prevSpan != null && prevSpan > 0f) {
                            val zoomDelta = span / prevSpan
                            val currentScale = scale.value
                            val low = minScale.value.coerceAtLeast(1f)
                            // high is never below low, so coerceIn never gets an empty range.
                            val high = maxScale.value.coerceAtLeast(low)
                            val targetScale = (currentScale * zoomDelta).coerceIn(low, high)
                            val strengthFactor =
                                (abs(zoomDelta - 1f) * 8f).coerceIn(0.15f, 1f)
                            val eased = currentScale + (targetScale - currentScale) * strengthFactor
                            if (eased != currentScale) {
                                scale.value = eased
                            }
                        }

                        // 捏合时存在两指重心变化 = 平移
                        val prevCentroid = lastCentroid
                        if (prevCentroid != null) {
                            val pan = (centroid - prevCentroid) * panSensitivity
                            if (pan != Offset.Zero) {
                                offset.value = clampOffset(
                                    offset.value + pan,
                                    scale.value,
                                    containerSize.value,
                                    imageSize.value
                                )
                            }
                        }
                        lastCentroid = centroid
                        lastSpan = span
                    }
                }
            }
        }
    }
}
