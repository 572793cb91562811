/*
 * A Shape for a rounded rectangle whose corners all use one radius given in pixels, so the radius
 * does not scale with density and is the same in either layout direction.
 */
package com.dormerex.NewTuner.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Rounded rect with fixed pixel radius. */
internal class FixedPxRoundedCornerShape(private val radiusPx: Float) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Clamping keeps the corners from overlapping; for example, radius 40 on a 60×30 size
        // gives min(60, 30)/2 = 15, and a negative radius becomes 0.
        val cornerRadius = radiusPx.coerceIn(0f, minOf(size.width, size.height) / 2f)
        val r = CornerRadius(cornerRadius)
        return Outline.Rounded(RoundRect(0f, 0f, size.width, size.height, r, r, r, r))
    }
}
