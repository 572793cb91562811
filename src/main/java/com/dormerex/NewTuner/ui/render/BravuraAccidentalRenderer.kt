/*
 * Measures and draws the sharp, flat and natural signs with the Bravura text font, using Android's
 * native Paint and Canvas. Both paths first strip Unicode variation selectors from the input. Both
 * ignore any other symbol or a null typeface. Both stretch the glyph horizontally by a per-symbol
 * factor unless the caller overrides it. Measuring returns the larger of the ink-bounds width and
 * the advance width, and drawing shifts the start x by an optical nudge.
 */
package com.dormerex.NewTuner.ui.render

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat

import com.dormerex.NewTuner.R

import kotlin.math.max

/**
 * Removes variation selectors in U+FE00–FE0F and U+E0100–E01EF, walking by code point so surrogate
 * pairs stay intact. For example, a sharp followed by U+FE0E becomes just the sharp.
 */
fun stripVariationSelectors(s: String): String {
    if (s.isEmpty()) return s
    val sb = StringBuilder(s.length)
    var i = 0

    // A high surrogate in the last position has no partner, so its own char value is returned.
    fun codePointAt(str: String, idx: Int): Int {
        val c = str[idx]
        return if (Character.isHighSurrogate(c) && idx + 1 < str.length) {
            Character.toCodePoint(c, str[idx + 1])
        } else {
            c.code
        }
    }

    while (i < s.length) {
        val cp = codePointAt(s, i)

        val isVS =
            (0xFE00 <= cp && cp <= 0xFE0F) ||
                    (0xE0100 <= cp && cp <= 0xE01EF)

        if (!isVS) {
            if (cp <= 0xFFFF) {
                sb.append(s[i])
            } else {
                sb.append(Character.highSurrogate(cp))
                sb.append(Character.lowSurrogate(cp))
            }
        }

        // Steps two chars past a supplementary code point and one otherwise, so a pair is never
        // split.
        i += if (cp <= 0xFFFF) 1
        else 2 }

    return sb.toString()
}

/**
 * If this returns null, measuring yields 0 and drawing is skipped.
 */
fun obtainBravuraTypeface(context: Context): Typeface? {
    return ResourcesCompat.getFont(context, R.font.bravuratext)
}

/**
 * Applied as Paint.textScaleX: sharp and natural are widened by 1.5, flat by 1.2, and anything
 * else is left at 1.0.
 */
fun defaultAccidentalScaleX(symbol: String): Float = when (symbol) {
    "\u266F" -> 1.5f
    "\u266D" ->  1.2f
    "\u266E" ->  1.5f
    else -> 1.0f
}

/**
 * Every case converts 0 dp, so the base nudge is 0 px and only the caller's extra nudge moves the
 * glyph.
 */
fun baseOpticalNudgePx(symbol: String, density: Density): Float = with(density) {
    when (symbol) {
        "\u266D" -> (0).dp.toPx()
        "\u266E" -> (0).dp.toPx()
        "\u266F" -> (0).dp.toPx()
        else -> 0f
    }
}

// Measure Bravura ink width in px
fun measureAccidentalInkWidthPx(
    symbolRaw: String,
    fontSizePx: Float,
    bravuraTypeface: Typeface?,
    horizScaleOverride: Float? = null
): Float {
    val symbol = stripVariationSelectors(symbolRaw)
    // Returns 0 for any non-accidental symbol, a null typeface, or a font size of zero or less.
    if (symbol !in setOf("\u266F", "\u266D", "\u266E") || bravuraTypeface == null || fontSizePx <= 0f) return 0f

    val scaleX = horizScaleOverride ?: defaultAccidentalScaleX(symbol)

    val paint = Paint().apply {
        isAntiAlias = true
        textSize = fontSizePx
        typeface = bravuraTypeface
        textScaleX = scaleX
    }

    val bounds = Rect()
    // Fills bounds with the glyph's ink rectangle relative to the drawing origin.
    paint.getTextBounds(symbol, 0, symbol.length, bounds)

    // Larger of ink width (right - left) and advance width from measureText
    val inkWidthBearing = bounds.width().toFloat().coerceAtLeast(0f)
    val inkByAdvance = paint.measureText(symbol).coerceAtLeast(0f)
    // For example, an ink width of 10 px and an advance of 12 px give 12 px.
    return max(inkWidthBearing, inkByAdvance)
}

// Ink width converted to dp
fun measureAccidentalInkWidthDp(
    density: Density,
    symbolRaw: String,
    fontSizePx: Float,
    bravuraTypeface: Typeface?,
    horizScaleOverride: Float? = null
): Float = with(density) {
    // Converts px to dp with the given Density; for example, 30 px at density 3 gives 10.
    measureAccidentalInkWidthPx(symbolRaw, fontSizePx, bravuraTypeface, horizScaleOverride).toDp().value
}

fun DrawScope.drawAccidentalBravura(
    symbolRaw: String,
    xLeftAlignedByAccInk: Float,      // left edge where accidental ink starts
    baselineY: Float,                 // text baseline
    color: Color,
    fontSizePx: Float,                // Compose px
    bravuraTypeface: Typeface?,
    horizScaleOverride: Float? = null,
    adjustOpticalNudgeByScale: Boolean = true,   // scale px nudge by horizScale
    additionalOpticalNudgePx: Float = 0f         // container optical correction
) {
    val symbol = stripVariationSelectors(symbolRaw)
    if (symbol !in setOf("\u266F", "\u266D", "\u266E") || bravuraTypeface == null) return

    val scaleX = horizScaleOverride ?: defaultAccidentalScaleX(symbol)

    // stable optical nudge in px, optionally compensated for horizontal scale
    val baseNudge = baseOpticalNudgePx(symbol, this)
    val combinedNudge = baseNudge + additionalOpticalNudgePx
    // When requested, the nudge is divided by scaleX: a 3 px nudge at scale 1.5 becomes 2 px. A
    // zero scale skips the division.
    val appliedNudge = if (adjustOpticalNudgeByScale && scaleX != 0f) combinedNudge / scaleX else combinedNudge

    val native = drawContext.canvas.nativeCanvas
    val textPaint = Paint().apply {
        isAntiAlias = true
        this.color = color.toArgb()
        textSize = fontSizePx                 // px
        this.typeface = bravuraTypeface
        textScaleX = scaleX
    }

    // The nudge is subtracted from x, so a positive nudge moves the glyph left by that many px.
    native.drawText(symbol, xLeftAlignedByAccInk - appliedNudge, baselineY, textPaint)
}
