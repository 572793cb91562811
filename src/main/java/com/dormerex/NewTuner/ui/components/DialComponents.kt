/*
 * Draws a circular tuner dial in Jetpack Compose: a square bitmap holds 60 ticks, optional degree
 * labels and twelve note names, each placed every 30 degrees clockwise from the top, and a
 * highlighted note is painted over that bitmap on each draw pass. A separate needle layer rotates
 * toward a target angle. TunerDial stacks StaticDialCanvas under InertialNeedle. StaticDialCanvas
 * and NoteRingHotspots both place notes with calcNoteRingGeom, so labels and tap targets share the
 * ring radius and tangential nudge when given the same factors. The needle runs a frame loop that
 * low-pass filters the target, drives a spring-damper toward it, and suspends once settled. Angles
 * use 0 at twelve o'clock, and 90 degrees is subtracted before cos/sin because screen y grows
 * downward.
 */
package com.dormerex.NewTuner.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.theme.accentColor
import com.dormerex.NewTuner.utils.NoteUtils
import kotlin.math.PI
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

// ===== Note ring geometry helpers =====

private const val EXTRA_RIGHT_FOR_ACCIDENTAL_COEF = 0.06f
/**
 * Scales the note text size into a small sideways shift along the ring's tangent. At 32 px text
 * this is 3.2 px, applied through the (-sin, cos) terms, which point rightward at the top slot,
 * i.e. clockwise on screen.
 */
private const val TANGENT_NUDGE_COEF = 0.10f


/**
 * Derives the shared ring layout for a square of side diameterPx. The center is at half the side,
 * and the note radius is pulled in from the outer radius by the larger of ringMarginRatio of it
 * and one text size. Example: 300 px, factor 0.85, 16 sp at density 2 gives outerRadius 127.5,
 * inset max(28.05, 32) = 32, and note radius 95.5. A tiny square clamps the radius at 0 instead of
 * letting it go negative.
 */
private fun calcNoteRingGeom(
    diameterPx: Float,
    density: Density,
    outerRadiusFactor: Float = 0.90f,
    ringMarginRatio: Float = 0.22f,
    baseSp: Int = 16
): NoteRingGeom {
    val cx = diameterPx / 2f
    val cy = diameterPx / 2f
    val outerRadius = diameterPx / 2f * outerRadiusFactor

    // Convert SP to PX using the given density
    val baseTextPx: Float = with(density) { baseSp.sp.toPx() }

    val noteTextSizePx = baseTextPx
    // Taking at least one full text size keeps the label ring a whole text height inside the outer
    // radius, even when the ratio alone would leave less room.
    val noteInset = max(outerRadius * ringMarginRatio, noteTextSizePx * 1.0f)
    val noteRadiusPx = (outerRadius - noteInset).coerceAtLeast(0f)

    return NoteRingGeom(
        centerX = cx,
        centerY = cy,
        noteRadiusPx = noteRadiusPx,
        extraRightAccidentalPx = 1.0f,
        noteTextSizePx = noteTextSizePx,
        tangentNudgePx = noteTextSizePx * TANGENT_NUDGE_COEF,
        superscriptGapPx = noteTextSizePx * 0.06f
    )
}

// ===== Dial (static + needle) =====

@Composable
fun TunerDial(
    modifier: Modifier = Modifier,
    angleDeg: Float,
    needleColor: Color,
    hubColor: Color,
    dialColor: Color,
    showNoteLabels: Boolean = true,
    showDegreeMarks: Boolean = false,
    note: String = "C",
    // independent highlight note
    highlightNote: String? = null,
    noteSizeSp: Int? = null,
    noteTextScale: Float = 0.85f,
    // Only show the highlight when explicitly allowed
    showHighlight: Boolean = false,
    highlightColor: Color = dialColor
) {
    // Both layers fill the same box and each centers its drawing on the middle of the smaller
    // side, so the needle pivot sits on the dial center.
    Box(modifier = modifier) {
        // Static background (drawn once, cached)
        StaticDialCanvas(
            modifier = Modifier.fillMaxSize(),
            dialColor = dialColor,
            showNoteLabels = showNoteLabels,
            showDegreeMarks = showDegreeMarks,
            note = note,
            // highlight only when allowed by showHighlight
            highlightNote = if (showHighlight) highlightNote else null,
            noteSizeSp = noteSizeSp,
            noteTextScale = noteTextScale,
            highlightColor = highlightColor,
            boldHighlight = false
        )
        // Needle on top
        InertialNeedle(
            modifier = Modifier.fillMaxSize(),
            targetAngle = angleDeg,
            needleColor = needleColor,
            hubColor = hubColor
        )
    }
}

/**
 * Combines the cached dial bitmap with a highlight drawn live. The bitmap is rebuilt only when one
 * of its remember keys changes, and the highlight note is not among them, so changing the
 * highlight repaints only this canvas and never re-renders ticks or labels.
 */
@Composable
fun StaticDialCanvas(
    modifier: Modifier = Modifier,
    dialColor: Color,
    showNoteLabels: Boolean = true,
    showDegreeMarks: Boolean = false,
    note: String = "C",
    highlightNote: String? = null,
    noteSizeSp: Int? = null,
    noteTextScale: Float = 0.85f,
    highlightColor: Color = dialColor,
    boldHighlight: Boolean = false
) {
    val density = LocalDensity.current
    val notes = remember { NoteUtils.internalNotes }
    // Index of the note shown at the top slot. A name that normalizes to something absent from
    // internalNotes falls back to 0, so the ring then starts at the first entry.
    val baseNote = remember(note) {
        val normalized = NoteUtils.normalizeNoteName(note)
        notes.indexOf(normalized).takeIf { it >= 0 } ?: 0
    }
    BoxWithConstraints(modifier = modifier) {
        // Side of the largest square that fits, in px. The ring geometry, bitmap and highlight all
        // assume this square.
        val s = with(density) { minOf(maxWidth, maxHeight).toPx() }
        // Keyed on density and fontScale as well, because converting noteSizeSp to pixels depends
        // on both.
        val geom = remember(s, noteSizeSp, density.density, density.fontScale) {
            calcNoteRingGeom(s, density, 0.85f, 0.22f, noteSizeSp ?: 16)
        }

        // distance for superscript gap (px)
        val superscriptGapPx = with(density) { 1.5.dp.toPx() }

        // Ticks & labels are drawn into an ImageBitmap (cached)
        val bmp = rememberDialStaticBitmap(
            sizePx = s.toInt().coerceAtLeast(1),
            dialColor = dialColor,
            showNoteLabels = showNoteLabels,
            showDegreeMarks = showDegreeMarks,
            noteTextScale = noteTextScale,
            geom = geom,
            superscriptGapPx = superscriptGapPx,
            notes = notes,
            baseNote = baseNote
        )

        // pre-create reusable paints for the highlight text (outside Canvas)
        val highlightPack = rememberHighlightPaintPack(
            color = highlightColor,
            textSizePx = geom.noteTextSizePx,
            bold = boldHighlight
        )

        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val r = minOf(w, h) / 2f
            // Here cx and cy are the left/top offsets that center the square bitmap in a
            // non-square canvas. For example, 400x300 gives r 150, cx 50 and cy 0. The highlight
            // adds the same offsets because geom coordinates are relative to the bitmap.
            val cx = (w - 2 * r) / 2f
            val cy = (h - 2 * r) / 2f

            drawIntoCanvas { c ->
                c.nativeCanvas.drawBitmap(bmp.asAndroidBitmap(), cx, cy, null)
            }

            // ---- Draw highlighted note on top (no animation) ----
            if (showNoteLabels && highlightNote != null) {
                // indexOf yields -1 for a name not in internalNotes, and then nothing is
                // highlighted.
                val hIdx = notes.indexOf(NoteUtils.normalizeNoteName(highlightNote))
                if (hIdx >= 0) {
                    // Slot relative to the top note, kept non-negative by adding 12 before the
                    // modulo. Highlight index 2 with baseNote 9 gives (2-9+12)%12 = 5, which is
                    // 150 degrees, lower right. This inverts the bitmap's (baseNote + i) % 12
                    // mapping, so the highlight covers the matching static label.
                    val highlightDeg = ((hIdx - baseNote + 12) % 12) * 30f
                    val theta = Math.toRadians((highlightDeg - 90f).toDouble())
                    val cosT = cos(theta).toFloat()
                    val sinT = sin(theta).toFloat()
                    // Same placement formula as the bitmap labels, including the tangential nudge,
                    // so the overlay lands on the static glyph it replaces.
                    var x = geom.centerX + geom.noteRadiusPx * cosT + (-sinT * geom.tangentNudgePx)
                    var y = geom.centerY + geom.noteRadiusPx * sinT + ( cosT * geom.tangentNudgePx)

                    val parsed = NoteUtils.parseNote(highlightNote)
                    val isAccidental = parsed.accidental in listOf("#", "\u266f", "b", "\u266d")
                    // Accidental names are shifted right by extraRightAccidentalPx, matching the
                    // bitmap.
                    if (isAccidental) x += geom.extraRightAccidentalPx

                    // use precreated paints
                    val shift = highlightPack.baseShift

                    // The y value is the intended visual center. baseShift, taken from the paint's
                    // (ascent + descent) / 2, is negative for typical fonts, so subtracting it
                    // pushes the baseline down. For example, ascent -28 and descent 7 gives -10.5,
                    // placing the baseline 10.5 px below y.
                    drawIntoCanvas { canvas ->
                        // base letter
                        canvas.nativeCanvas.drawText(parsed.baseNote, cx + x, cy + y - shift, highlightPack.base)

                        // superscript accent (same style as static)
                        val sup = when (parsed.accidental) {
                            "#", "\u266f" -> "\u266f"
                            "b", "\u266d" -> "\u266d"
                            else -> ""
                        }
                        if (sup.isNotEmpty()) {
                            val baseWidth = highlightPack.base.measureText(parsed.baseNote)
                            // The accidental is raised 35% of the note text size above the base
                            // letter's baseline, the same offset the bitmap uses.
                            val superscriptOffset = geom.noteTextSizePx * 0.35f
                            canvas.nativeCanvas.drawText(
                                sup,
                                cx + x + baseWidth + superscriptGapPx,
                                cy + y - shift - superscriptOffset,
                                highlightPack.sup
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders ticks, optional degree labels and the note ring into an ARGB_8888 bitmap sizePx square.
 * The bitmap is remembered against every input that affects its pixels, including the theme accent
 * as ARGB and the density values. All drawing happens inside the remember block, so recompositions
 * with unchanged keys reuse the same bitmap.
 */
@Composable
private fun rememberDialStaticBitmap(
    sizePx: Int,
    dialColor: Color,
    showNoteLabels: Boolean,
    showDegreeMarks: Boolean,
    noteTextScale: Float,
    geom: NoteRingGeom,
    superscriptGapPx: Float,
    notes: List<String>,
    baseNote: Int
): ImageBitmap {
    val density = LocalDensity.current
    // The accent color is read here and used as a key, so a theme accent change forces a rebuild
    // even though it is not a parameter.
    val accentArgb = accentColor.toArgb()
    val dialArgb = dialColor.toArgb()

    return remember(
        sizePx, dialColor, showNoteLabels, showDegreeMarks, noteTextScale, geom, superscriptGapPx, notes, baseNote,
        accentArgb, density.density, density.fontScale
    ) {
        // The caller guarantees sizePx is at least 1. This matters because Bitmap.createBitmap
        // rejects zero or negative dimensions.
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val nc = AndroidCanvas(bmp)

        // The tick outer radius is 85% of half the side, matching the 0.85 outerRadiusFactor the
        // caller passes to calcNoteRingGeom.
        val r = sizePx / 2f * 0.85f
        // tick sizes & stroke widths (dp to px)
        val innerMinor = r - r * 0.05f
        // Major ticks extend 7% of r inward, and minor ticks 5%.
        val innerMajor = r - r * 0.07f

        // dp widths are clamped to fractions of r so ticks stay proportional on very small or
        // large dials. At density 2 and r 127.5, minor 3.2 px clamps to 2.55 and major 5.2 px
        // clamps to 3.825.
        val strokeMinor = with(density) { 1.6f.dp.toPx() }.coerceIn(r * 0.004f, r * 0.020f)
        val strokeMajor = with(density) { 2.6f.dp.toPx() }.coerceIn(r * 0.006f, r * 0.030f)

        // Ticks
        val tickPaint = Paint().apply {
            isAntiAlias = true
            color = dialArgb
            strokeCap = Paint.Cap.ROUND
        }
        // Sixty ticks at 6 degree steps. Every fifth one (i = 0, 5, 10 …) is major, giving 12
        // majors on the same 30 degree slots as the notes.
        for (i in 0 until 60) {
            val isMajor = (i % 5 == 0)
            val inner = if (isMajor) innerMajor else innerMinor
            val ang = Math.toRadians((i * 6f - 90f).toDouble())
            val dx = cos(ang).toFloat(); val dy = sin(ang).toFloat()

            // The paint is reused across iterations, so color, width and alpha are all reset each
            // time. Color must be set before alpha, because Paint.setColor also overwrites alpha.
            tickPaint.color = if (isMajor) accentArgb else dialArgb
            tickPaint.strokeWidth = if (isMajor) strokeMajor else strokeMinor
            // 102 of 255 is 40% opacity for minor ticks.
            tickPaint.alpha = if (isMajor) 255 else 102 // ~40%

            nc.drawLine(
                geom.centerX + dx * inner, geom.centerY + dy * inner,
                geom.centerX + dx * r,     geom.centerY + dy * r,
                tickPaint
            )
        }

        // Degree labels (optional)
        if (showDegreeMarks) {
            val degPaint = Paint().apply {
                isAntiAlias = true
                color = dialArgb
                textAlign = Paint.Align.CENTER
                textSize = geom.noteTextSizePx * noteTextScale
            }
            // Degree labels sit at 72% of r, inside the tick band.
            val rPath = r - r * 0.28f
            drawDegreeMark(geom, rPath, nc, degPaint, "0", 0f)
            drawDegreeMark(geom, rPath, nc, degPaint, "90", 90f)
            drawDegreeMark(geom, rPath, nc, degPaint, "180", 180f)
            drawDegreeMark(geom, rPath, nc, degPaint, "270", 270f)
        }

        // Note labels (superscript for accidental)
        if (showNoteLabels) {
            val notePaint = Paint().apply {
                isAntiAlias = true
                color = dialArgb
                textAlign = Paint.Align.CENTER
                textSize = geom.noteTextSizePx
            }
            // smaller paint for the superscript accidental
            val superPaint = Paint(notePaint).apply {
                textSize = geom.noteTextSizePx * 0.7f
            }

            // Vertical centering shift, computed the same way as in the highlight paint pack so
            // static and highlighted glyphs line up.
            val baseShift = (notePaint.fontMetrics.ascent + notePaint.fontMetrics.descent) / 2f
            val superscriptOffset = geom.noteTextSizePx * 0.35f

            // Slot i, clockwise from the top, shows notes[(baseNote + i) % 12]. With baseNote 9,
            // index 9 is at the top, 10 at 30 degrees, 11 at 60, and wrapping gives index 0 at 90
            // degrees.
            for (i in 0 until 12) {
                val noteIdx = (baseNote + i) % 12
                val noteName = notes[noteIdx]
                val deg = i * 30f
                val theta = Math.toRadians((deg - 90f).toDouble())
                val cosT = cos(theta).toFloat()
                val sinT = sin(theta).toFloat()

                var x = geom.centerX + geom.noteRadiusPx * cosT + (-sinT * geom.tangentNudgePx)
                val y = geom.centerY + geom.noteRadiusPx * sinT + ( cosT * geom.tangentNudgePx)

                val parsed = NoteUtils.parseNote(noteName)
                val baseLetterText = parsed.baseNote
                // Both ASCII and Unicode sharp/flat forms count as accidentals. Either form is
                // drawn as the Unicode symbol below.
                val isAccidental = parsed.accidental in listOf("#", "\u266f", "b", "\u266d")
                if (isAccidental) x += geom.extraRightAccidentalPx

                // draw base letter
                nc.drawText(baseLetterText, x, y - baseShift, notePaint)

                // draw superscript accent
                val superAccent = when (parsed.accidental) {
                    "#", "\u266f" -> "\u266f"
                    "b", "\u266d" -> "\u266d"
                    else -> ""
                }
                // Both paints center text on x, so the accidental's center sits a full base-letter
                // width plus the gap to the right of the letter's center.
                if (superAccent.isNotEmpty()) {
                    val baseLetterWidth = notePaint.measureText(baseLetterText)
                    nc.drawText(
                        superAccent,
                        x + baseLetterWidth + superscriptGapPx,
                        y - baseShift - superscriptOffset, // raise above baseline
                        superPaint
                    )
                }
            }
        }

        // Wraps the Android bitmap for Compose. StaticDialCanvas unwraps it again to draw on the
        // native canvas.
        bmp.asImageBitmap()
    }
}

/**
 * Draws a label horizontally centered at distance rPath along deg, using the same top-zero
 * clockwise convention. The computed point is used directly as the text baseline with no vertical
 * shift.
 */
private fun drawDegreeMark(
    geom: NoteRingGeom,
    rPath: Float,
    nc: AndroidCanvas,
    paint: Paint,
    label: String,
    deg: Float
) {
    val theta = Math.toRadians((deg - 90f).toDouble())
    val cosT = cos(theta).toFloat(); val sinT = sin(theta).toFloat()
    nc.drawText(
        label,
        geom.centerX + cosT * rPath,
        geom.centerY + sinT * rPath,
        paint
    )
}


/**
 * Remembered by color, size and bold, so every draw pass reuses the same Paint objects instead of
 * allocating them while drawing.
 */
@Composable
private fun rememberHighlightPaintPack(
    color: Color,
    textSizePx: Float,
    bold: Boolean
): TextPaintPack = remember(color, textSizePx, bold) {
    // Bold enlarges the text by 12% and also turns on fake bold.
    val args = if (bold) 1.12f else 1.0f   // optional bolder highlight
    val base = Paint().apply {
        isAntiAlias = true
        this.color = color.toArgb()
        textAlign = Paint.Align.CENTER
        textSize = textSizePx * args
        isFakeBoldText = bold
    }
    // The copy constructor carries over color, alignment and bold. Only the size is changed, to
    // 70% of the already scaled base size.
    val sup = Paint(base).apply {
        textSize = base.textSize * 0.7f // smaller accent
    }
    // Computed from the final base metrics, so centering follows the enlarged size when bold is
    // on.
    val shift = (base.fontMetrics.ascent + base.fontMetrics.descent) / 2f
    TextPaintPack(base = base, sup = sup, baseShift = shift)
}

/**
 * Build AnnotatedString where accidental is rendered as superscript.
 */
@Composable
private fun buildNoteWithSuperscript(
    note: String,
    sizeSp: Int
): AnnotatedString {
    val parsed = NoteUtils.parseNote(note)
    val base = parsed.baseNote
    val sup = when (parsed.accidental) {
        "#", "\u266f" -> "\u266f" // sharp
        "b", "\u266d" -> "\u266d" // flat
        else -> ""
    }

    // The accidental span uses 70% of sizeSp, the same ratio as the bitmap's superPaint. Anything
    // other than a sharp or flat form leaves only the base letter.
    return buildAnnotatedString {
        append(base)
        if (sup.isNotEmpty()) {
            pushStyle(
                SpanStyle(
                    fontSize = (sizeSp * 0.7f).sp,
                    baselineShift = BaselineShift.Superscript
                )
            )
            append(sup)
            pop()
        }
    }
}

// ===== Inertial Needle (keeps angular velocity, fluid & smooth) =====

@Composable
fun InertialNeedle(
    modifier: Modifier = Modifier,
    targetAngle: Float,
    needleColor: Color,
    hubColor: Color
) {
    // Render state (double precision for control math)
    val angleState = remember { mutableStateOf(targetAngle.toDouble()) }
    // Velocity is in degrees per second. The angle is wrapped into (-180, 180] by normalizeDegD
    // after each integration step.
    val omegaState = remember { mutableStateOf(0.0) } // deg/s (double)

    // Always point to the latest target
    val targetDeg = rememberUpdatedState(newValue = targetAngle.toDouble())

    // A low-pass filtered target to remove high-frequency jitter/toggling
    val filteredTargetState = remember { mutableStateOf(targetAngle.toDouble()) }

    // Smoothed dt (EMA) for fps-independent tuning
    val dtEmaRef = remember { mutableStateOf(1.0 / 60.0) }

    // Control parameters (gains auto-scale to the refresh rate)
    val dtEmaAlpha = 0.06
    // Base gains are tuned for 60 Hz and rescaled every frame from the measured frame rate.
    val BASE_NATURAL_FREQUENCY = 10.0 // rad/s at 60 Hz
    val BASE_DAMPING_RATIO = 1.1
    val cutoffHz = 10.0               // target low-pass cutoff (Hz)
    // Errors under 0.15 degrees, together with speed under 2 deg/s, count as settled.
    val DEADBAND = 0.15               // deg
    val MAX_SPEED = 360.0             // Max angular speed (deg/s). Safety clamp for flicks.

    // Started once for the composable's lifetime and cancelled when it leaves composition. It sees
    // new targets only through targetDeg, which rememberUpdatedState keeps current without
    // restarting the loop.
    LaunchedEffect(Unit) {
        // Two frame timestamps are taken up front so the first dt is one real frame interval.
        var lastNs = withFrameNanos { it }
        var nowNs  = withFrameNanos { it }

        while (true) {
            // Compute dt (seconds), clamp to sane bounds
            val dt = ((nowNs - lastNs) * 1e-9).coerceIn(0.0, 0.05)

            // Smooth dt (EMA): stabilize physics vs varying frame intervals
            dtEmaRef.value += (dt - dtEmaRef.value) * dtEmaAlpha
            // dt is clamped to at most 0.05 s and then averaged with weight 0.06. One 50 ms hitch
            // moves a 1/60 s average only to about 0.0187 s.
            val dtSm = dtEmaRef.value

            // Auto-scale gains by measured refresh rate (normalize to 60 Hz) and clamp
            val fps = (1.0 / dtSm).coerceIn(30.0, 165.0)
            val scale = fps / 60.0
            // At 120 Hz, scale is 2, wn is 14.14 and zeta is 1.1/1.414 = 0.78, clamped up to 0.8,
            // giving kp 200 and kd 22.6. At 60 Hz the result is kp 100 and kd 22.
            val wn = BASE_NATURAL_FREQUENCY * sqrt(scale)
            val zeta = (BASE_DAMPING_RATIO * (1.0 / sqrt(scale))).coerceIn(0.8, 1.25)

            // Spring-damper coefficients from natural frequency and damping ratio
            val kp = wn * wn
            val kd = 2.0 * zeta * wn

            // 1) Low-pass filter the target angle on shortest path
            run {
                // The filter works on the shortest signed difference, so a target crossing ±180
                // does not drag the filtered value the long way round. It uses the raw dt, not the
                // smoothed one.
                val err = shortestAngleD(targetDeg.value - filteredTargetState.value)
                // Exponential smoothing factor for a 10 Hz cutoff. At dt 1/60 s it is 1 -
                // exp(-1.047) ≈ 0.65 of the remaining error per frame.
                val alpha = 1.0 - exp(-2.0 * PI * cutoffHz * dt)
                filteredTargetState.value = normalizeDegD(filteredTargetState.value + err * alpha)
            }

            // 2) Spring-damper dynamics on the filtered target
            val e = shortestAngleD(filteredTargetState.value - angleState.value)

            // Both conditions are needed: a needle passing through the target at speed must not be
            // frozen just because its error is momentarily small.
            if (abs(e) < DEADBAND && abs(omegaState.value) < 2.0) {
                // Snap and sleep when close enough and nearly still (< 2 deg/s)
                omegaState.value = 0.0
                angleState.value = filteredTargetState.value
                // Asks for no frames until the target moves out of the deadband.
                snapshotFlow { targetDeg.value }.first { abs(shortestAngleD(it - angleState.value)) >= DEADBAND }
                // After the target leaves the deadband, this timestamp becomes lastNs below, so
                // the first dt after waking spans one frame rather than the whole idle time.
                nowNs = withFrameNanos { it }
            } else {
                // Gains are in rad/s, so the error and velocity are converted to radians. The
                // relation is linear, so toDegrees turns the result back into deg/s².
                val eRad = Math.toRadians(e)
                val wRad = Math.toRadians(omegaState.value)
                val acc = kp * eRad - kd * wRad
                val accDeg = Math.toDegrees(acc)

                // Integrate velocity and angle (semi-implicit Euler)
                omegaState.value = (omegaState.value + accDeg * dt).coerceIn(-MAX_SPEED, MAX_SPEED)
                // The angle advances with the velocity already updated this step (semi-implicit
                // Euler). With speed capped at 360 deg/s and dt at 0.05 s, one step moves at most
                // 18 degrees.
                angleState.value = normalizeDegD(angleState.value + omegaState.value * dt)
            }

            // Request next frame
            lastNs = nowNs
            // Suspends until the next frame. The next iteration measures dt between this timestamp
            // and the previous one.
            nowNs = withFrameNanos { it }
        }
    }

    Box(modifier = modifier) {
        // Rotating needle layer (thin lines) using graphicsLayer for smooth transform
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Reading the angle inside the graphicsLayer block means each change only
                    // updates the layer transform; it does not recompose or redraw the needle
                    // Canvas.
                    rotationZ = angleState.value.toFloat()
                    transformOrigin = TransformOrigin.Center
                }
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // The needle is drawn pointing straight up, so rotationZ 0 puts it at twelve
                // o'clock, matching the dial's angle convention.
                val r = size.minDimension / 2f * 0.90f
                val cx = center.x
                val cy = center.y
                val maxLen = r * 0.90f
                val longW = r * 0.03f
                val shortW = r * 0.02f

                drawLine(
                    needleColor,
                    center,
                    Offset(cx, cy - maxLen),
                    longW,
                    StrokeCap.Round
                )
                // Short tail opposite the tip, 20% of r long.
                drawLine(
                    needleColor,
                    center,
                    Offset(cx, cy + r * 0.20f),
                    shortW,
                    StrokeCap.Round
                )
            }
        }
        // Hub/cap (static)
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The hub is drawn outside the rotating layer, over the needle's base.
            val r = size.minDimension / 2f * 0.90f
            drawCircle(needleColor, r * 0.095f, center)
            drawCircle(hubColor, r * 0.025f, center) // small center dot
        }
    }
}

// ===== Note hotspots & helpers (stateless/touch only) =====

@Composable
fun BoxScope.NoteRingHotspots(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    selectedNote: String? = null,            // not used for drawing here
    onNoteClick: ((String) -> Unit)? = null,
    outerRadiusFactor: Float = 0.90f,
    ringMarginRatio: Float = 0.22f,
    baseSp: Int = 16,
    hotspotSizeDp: Int = 44
) {
    // Returns before composing anything, so a disabled ring has no tap targets at all.
    if (!enabled) return

    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        val diameterPx = with(density) { minOf(maxWidth, maxHeight).toPx() }
        // Hotspots line up with the dial labels only when these factors match those the dial was
        // drawn with.
        val geom = calcNoteRingGeom(
            diameterPx = diameterPx,
            density = density,
            outerRadiusFactor = outerRadiusFactor,
            ringMarginRatio = ringMarginRatio,
            baseSp = baseSp
        )

        // Slot idx sits at idx*30 degrees clockwise from the top, following internalNotes order
        // with no base-note rotation.
        NoteUtils.internalNotes.forEachIndexed { idx, name ->
            val deg = idx * 30f
            val theta = Math.toRadians((deg - 90f).toDouble())
            val cosT = cos(theta).toFloat()
            val sinT = sin(theta).toFloat()

            var x = geom.centerX + geom.noteRadiusPx * cosT + (-sinT * geom.tangentNudgePx)
            val y = geom.centerY + geom.noteRadiusPx * sinT + ( cosT * geom.tangentNudgePx)

            // Compensate hotspot center for accidental right offset
            val parsed = NoteUtils.parseNote(name)
            if (parsed.accidental in listOf("#", "\u266f", "b", "\u266d")) {
                x += geom.extraRightAccidentalPx
            }

            // The click callback receives the normalized name rather than the raw list entry.
            val canonical = NoteUtils.normalizeNoteName(name)

            // fixed-size hotspot centered on the note position relative to the ring center
            val hotspotModifier = Modifier
                .align(Alignment.Center)
                .offset(
                    x = with(density) { (x - geom.centerX).toDp() },
                    y = with(density) { (y - geom.centerY).toDp() }
                )
                .size(hotspotSizeDp.dp)
            // remember inside the loop is tied to call order, giving each slot its own interaction
            // source as long as internalNotes keeps the same order and length.
            val interactionSource = remember { MutableInteractionSource() }

            Box(
                modifier = hotspotModifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = { onNoteClick?.invoke(canonical) }
                )
            )
        }
    }
}

/**
 * Wraps any angle into (-180, 180]. Adding 360 before the second modulo handles Kotlin's % keeping
 * the dividend's sign. Examples: -190 → 170, 370 → 10, 190 → -170.
 */
private fun normalizeDegD(deg: Double): Double {
    val d = (deg % 360.0 + 360.0) % 360.0
    return if (d > 180.0) d - 360.0 else d
}

/**
 * Float form of the same wrap into (-180, 180].
 */
private fun shortestAngle(delta: Float): Float {
    val f = (delta % 360f + 360f) % 360f
    return if (f > 180f) f - 360f else f
}

/**
 * Turns a raw difference into the smallest signed turn. A target of 5 from a current 355 gives
 * -350 → 10, so the move is 10 degrees clockwise rather than 350 back. An exact 180 stays +180.
 */
private fun shortestAngleD(delta: Double): Double {
    val d = (delta % 360.0 + 360.0) % 360.0
    return if (d > 180.0) d - 360.0 else d
}
