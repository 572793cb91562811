/*
 * Draws a batch of same-colored line segments onto a Compose DrawScope, reading the flat
 * coordinate array four floats per line.
 */
package com.dormerex.NewTuner.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * 一组**同颜色**的线段（颜色 + 线段数组）。
 * 线段数组为 `[x1, y1, x2, y2, ...]`，逐条画直线，端点为圆形帽口。
 */
internal data class Segments(val startEnd: FloatArray, val color: Color) {
    fun draw(scope: DrawScope, strokeWidth: Float) {
        var i = 0
        // Stops at the last complete group of four, so leftover floats are ignored; a 10-element
        // array draws two lines.
        while (i + 3 < startEnd.size) {
            scope.drawLine(
                color = color,
                start = Offset(startEnd[i], startEnd[i + 1]),
                end = Offset(startEnd[i + 2], startEnd[i + 3]),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round,
            )
            i += 4
        }
    }
}
