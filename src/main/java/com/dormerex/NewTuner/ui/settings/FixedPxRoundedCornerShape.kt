/*
 * Produces a Compose outline for a rectangle that fills the given size and rounds all four corners
 * by the same radius in pixels, so density does not scale it.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * 按固定 **px** 半径绘制的圆角矩形，半径限制在短边的一半以内。
 */
private class FixedPxRoundedCornerShape(private val radiusPx: Float) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // The radius is clamped to zero to half the shorter side. For example, 40px on a 60×30 box
        // gives 15, and a negative radius gives 0.
        val r = radiusPx.coerceIn(0f, minOf(size.width, size.height) / 2f)
        val corner = CornerRadius(r)
        // All corners share one radius, so layout direction does not change the shape.
        return Outline.Rounded(
            RoundRect(
                left = 0f,
                top = 0f,
                right = size.width,
                bottom = size.height,
                topLeftCornerRadius = corner,
                topRightCornerRadius = corner,
                bottomLeftCornerRadius = corner,
                bottomRightCornerRadius = corner,
            ),
        )
    }
}
