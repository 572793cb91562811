/*
 * Draws a tuner readout: a needle on a logarithmic cents arc, a four-digit frequency display
 * framed by two lines, and mirrored spectrum bars along those lines. CentsDialMeter handles the
 * data side. It configures the native analyser once and smooths the external frequency and cents
 * with exponential moving averages. While the lifecycle is resumed, a background loop reduces the
 * native spectrum to 20 normalized bands, and a per-frame loop pulls interpolated bands for
 * drawing. CentsDialView moves the needle with a damped spring, fades a glow in near zero cents,
 * and paints with Compose plus the native Android canvas. buildSegments precomputes tick endpoints
 * with the same angle curve, and logThrottled rate-limits the diagnostics through shared AppLog
 * state.
 */
package com.dormerex.NewTuner.ui.components

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.view.WindowManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.theme.DialTickColor
import java.util.Locale
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * This is null, so ticksColor falls back to DialTickColor; a non-null value would recolor the
 * frame lines and spectrum bars, which both draw with ticksColor.
 */
private val spectrumColorOverride: Color? = null

/**
 * fps sets the spectrum sampling period (1000 / fps ms, with fps treated as at least 1). dbFloor
 * is both the native spectrum floor and the level mapped to an empty bar. Null or non-finite
 * external values leave the previous smoothed state unchanged.
 */
@Composable
fun CentsDialMeter(
    modifier: Modifier = Modifier,
    tickColor: Color = Color(0xFF42C08C),
    arcColor: Color = Color(0xCCFFFFFF),
    textColor: Color = Color(0xFF111214),
    fps: Int = 30,
    dbFloor: Float = -80f,
    externalFreqHz: Float? = null,
    externalCents: Float? = null,
    externalIdealFreqHz: Float? = null,
    fractionLetterSpacing: Float = 0.05f
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Seeded from the current lifecycle state so the first composition is correct before any event
    // reaches the observer.
    var isResumed by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(lifecycleOwner) {
        // Re-read on each new owner, because the remembered value may reflect an earlier owner.
        isResumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // isResumed is a key of the sampling effect, so flipping it cancels and
                    // relaunches that loop.
                    isResumed = true
                    logThrottled(AppLog.Level.INFO, AppLog.Opts(key = "lifecycle-resume", minIntervalMs = 800L)) {
                        "ON_RESUME → render/resample resumed"
                    }
                }
                Lifecycle.Event.ON_PAUSE -> {
                    // The relaunched sampling effect sees false and returns without touching the
                    // native spectrum.
                    isResumed = false
                    logThrottled(AppLog.Level.INFO, AppLog.Opts(key = "lifecycle-pause", minIntervalMs = 800L)) {
                        "ON_PAUSE → render/resample paused"
                    }
                }
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps it from writing state after this composable
        // leaves composition.
        onDispose { lifecycle.removeObserver(observer) }
    }
    var sampleRate by remember { mutableStateOf(48000) }
    // Keyed on Unit, so this runs once on entering composition; the floor sent to the native side
    // is the dbFloor at that moment.
    LaunchedEffect(Unit) {
        runCatching {
            NativeBridge.setFftSize(512)
            NativeBridge.setSpectrumDbfs(true)
            NativeBridge.setSpectrumFloorDb(dbFloor)
            // The inner runCatching lets a failing rate query fall back to 48000 without aborting
            // the rest of the setup; a non-positive rate is also replaced by 48000.
            val hz = runCatching { NativeBridge.getSampleRateHz() }.getOrDefault(48000)
            sampleRate = if (hz > 0) hz else 48000
            // Assigning sampleRate re-keys the sampling effect, which restarts with the confirmed
            // rate.
            NativeBridge.setAnalysisSampleRate(sampleRate)
            // onceKey makes logThrottled drop this message whenever log.onceKeys already holds the
            // key.
            logThrottled(AppLog.Level.INFO, AppLog.Opts(onceKey = "native-init")) {
                "NativeBridge init ok: fft=512, sampleRate=$sampleRate, dbFloor=$dbFloor"
            }
        }.onFailure { e ->
            logThrottled(
                AppLog.Level.ERROR,
                AppLog.Opts(key = "native-init-fail", minIntervalMs = 3000L, throwable = e)
            ) { "NativeBridge init failed" }
        }
    }

    // Zero means no valid frequency yet; the first valid reading seeds the average directly.
    var freqHzEma by remember { mutableStateOf(0f) }
    var centsEma by remember { mutableStateOf(0f) }
    var bigFreqText by remember { mutableStateOf("0000.0Hz") }
    var smallFreqText by remember { mutableStateOf("0.0") }
    // The body is synchronous, so each new pair of inputs is folded into the averages exactly
    // once.
    LaunchedEffect(externalFreqHz, externalCents) {
        val alphaF = 0.20f
        externalFreqHz?.let { f ->
            if (f.isFinite() && f > 0f) {
                // Example with alpha 0.2: EMA 440, reading 445 gives 440 + 0.2 × 5 = 441.
                freqHzEma = if (freqHzEma == 0f) f else freqHzEma + alphaF * (f - freqHzEma)
            }
        }
        externalCents?.let { c ->
            if (c.isFinite()) {
                // Clamping before smoothing bounds the needle: from 0, a reading of 20 gives 7,
                // and a reading of 300 is clamped to 100 and gives 35.
                val x = c.coerceIn(-100f, 100f)
                val a = 0.35f
                centsEma = centsEma + a * (x - centsEma)
            }
        }
    }
    val context = LocalContext.current
    // Remembered per context; estimateDisplayRefreshHz returns 60 when the rate is unavailable.
    val refreshHz = remember(context) { estimateDisplayRefreshHz(context) }

    // Must equal barCount in CentsDialView, because drawStrip indexes its 20-entry geometry arrays
    // by the position in these strip values.
    val stripCount = 20
    var interpDurationMs by remember { mutableLongStateOf(12L) }
    var displayStrip by remember { mutableStateOf(FloatArray(stripCount) { 0f }) }
    // Created once with the initial duration; later durations reach it through durationMs in
    // onSizeChanged rather than by re-creating it.
    val stripInterpolator = remember { StripInterpolator(stripCount, interpDurationMs) }
    var lastLoggedInterpMs by remember { mutableStateOf<Long?>(null) }

    // Samples the native spectrum off the main thread while resumed and feeds the strip interpolator.
    LaunchedEffect(fps, isResumed, dbFloor, sampleRate) {
        // Runs on Dispatchers.Default so the native read and the band reduction stay off the main
        // thread.
        withContext(Dispatchers.Default) {
            // Returns before looping when paused; the effect relaunches when isResumed flips back.
            if (!isResumed) return@withContext
            // At 30 fps this is 33 ms; coerceAtLeast(1) prevents division by zero.
            val frameMs = 1000L / fps.coerceAtLeast(1)
            while (isActive) {
                val spectrum = NativeBridge.getSpectrum()
                if (spectrum != null && spectrum.isNotEmpty()) {
                    // Integer division splits the bins evenly: with 257 bins, band 0 covers 0
                    // until 12 and band 19 covers 244 until 257. The maxOf(from + 1, …) keeps at
                    // least one bin per band when the spectrum has fewer bins than bands.
                    val bands = FloatArray(stripCount) { band ->
                        val from = band * spectrum.size / stripCount
                        val to = maxOf(from + 1, (band + 1) * spectrum.size / stripCount)
                        var peak = dbFloor
                        // Each band keeps its loudest bin, and values below the floor count as the
                        // floor. The peak then maps linearly to 0..1: with floor -80 dB, a -20 dB
                        // peak gives 60 / 80 = 0.75.
                        for (k in from until minOf(to, spectrum.size)) peak = maxOf(peak, spectrum[k])
                        ((peak - dbFloor) / (0f - dbFloor)).coerceIn(0f, 1f)
                    }
                    // Each band vector is pushed with its capture time so the interpolator can
                    // blend between samples.
                    stripInterpolator.push(System.nanoTime(), bands)
                }
                // The pause is fixed, so each cycle lasts frameMs plus the read and reduction
                // time.
                delay(frameMs)
            }
        }
    }

    LaunchedEffect(Unit) {
        // Starts from the currently displayed strip, which is all zeros on first launch.
        stripInterpolator.reset(System.nanoTime(), displayStrip)
        while (currentCoroutineContext().isActive) {
            val now = withFrameNanos { it }
            // displayStrip feeds the CentsDialView call, so a changed value recomposes and redraws
            // the view on each frame.
            displayStrip = stripInterpolator.render(now)
        }
    }

    // Zero means nothing has been shown yet, which skips the hysteresis check on the first update.
    var displayedHz by remember { mutableStateOf(0f) }
    var lastUpdateNs by remember { mutableStateOf(0L) }
    // Updates the big frequency readout at most every 300 ms, with a small hysteresis band.
    LaunchedEffect(freqHzEma) {
        // Values below 10000 fit the "%06.1f" layout, for example 440 becomes "0440.0Hz".
        fun canRender4DigitsHz(v: Float) = v.isFinite() && v >= 0f && v < 10_000f
        // Rounds to the nearest step: 440.13 / 0.2 = 2200.65, which rounds to 2201 and gives
        // 440.2.
        fun quantize(v: Float, step: Float) = (v / step).roundToInt() * step

        val now = System.nanoTime()
        // Updates within 300 ms of the last one are dropped, not deferred; a later change of
        // freqHzEma is needed to show a newer value.
        if (now - lastUpdateNs < 300_000_000L) return@LaunchedEffect
        lastUpdateNs = now

        // Non-finite or non-positive averages display as zero.
        val fEma = if (freqHzEma.isFinite() && freqHzEma > 0f) freqHzEma else 0f
        if (displayedHz == 0f) {
            val q = quantize(fEma, 0.2f)
            if (canRender4DigitsHz(q)) {
                displayedHz = q
                bigFreqText = "%06.1fHz".format(Locale.US, displayedHz)
            }
            return@LaunchedEffect
        }
        // The 0.15 Hz guard is under the 0.2 Hz step. With 440.0 shown, an EMA of 440.1 changes
        // nothing, while 440.16 quantizes to 440.2 and updates the text.
        val guard = 0.15f
        if (fEma < displayedHz - guard || fEma > displayedHz + guard) {
            val q = quantize(fEma, 0.2f)
            if (q != displayedHz && canRender4DigitsHz(q)) {
                displayedHz = q
                bigFreqText = "%06.1fHz".format(Locale.US, displayedHz)
            }
        }
    }
    LaunchedEffect(externalIdealFreqHz) {
        // Non-positive, non-finite or missing ideal frequencies show "0.0"; otherwise the value is
        // rounded to one decimal, so 440.04 shows 440.0.
        smallFreqText = if (externalIdealFreqHz != null && externalIdealFreqHz.isFinite() && externalIdealFreqHz > 0f) {
            "%.1f".format(Locale.US, (externalIdealFreqHz * 10f).roundToInt() / 10f)
        } else "0.0"
    }
    val sizeState = remember { mutableStateOf(IntSize.Zero) }
    CentsDialView(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { size ->
                sizeState.value = size
                // Both sides are coerced to at least 1 so a zero-size layout still yields a
                // positive width.
                val base = minOf(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1)).toFloat()
                val strip = base * (0.11f + 0.45f) // must match strip geometry in drawer
                // Example: a 600 px base gives a 336 px strip and 16.8 px bars, which selects 14
                // ms.
                val barW = (strip / stripCount).coerceAtLeast(1f)
                // Wider bars get longer interpolation, from 8 ms below 6 px up to 16 ms at 18 px
                // and above.
                var ms = when {
                    barW < 6f  -> 8L
                    barW < 10f -> 10L
                    barW < 14f -> 12L
                    barW < 18f -> 14L
                    else       -> 16L
                }
                // Displays at 120 Hz or faster shorten the duration by 1 or 2 ms; the 600 px
                // example becomes 12 ms at 144 Hz.
                ms += when {
                    refreshHz >= 144f -> -2L
                    refreshHz >= 120f -> -1L
                    else -> 0L
                }
                ms = ms.coerceIn(6L, 20L)
                interpDurationMs = ms
                // Pushed into the remembered interpolator, because it was built with only the
                // initial duration.
                stripInterpolator.durationMs = ms
                // Logs only when the chosen duration changes, and logThrottled further limits it
                // to once per 500 ms.
                if (lastLoggedInterpMs != ms) {
                    lastLoggedInterpMs = ms
                    logThrottled(AppLog.Level.DEBUG, AppLog.Opts(key = "interp-ms", minIntervalMs = 500L)) {
                        "interpDurationMs=$ms (barWidthPx=${"%.1f".format(barW)}, deviceHz=$refreshHz)"
                    }
                }
            },
        freqText = bigFreqText,
        smallText = smallFreqText,
        cents = centsEma,
        fs = displayStrip,
        tickColor = tickColor,
        arcColor = arcColor,
        textColor = textColor,
        fractionLetterSpacing = fractionLetterSpacing
    )
}

/**
 * fs holds band levels in 0..1, and arcSweepDeg is the total arc width in degrees. centerYFrac
 * places the pivot as a fraction of the height, while logK and alpha shape the cents-to-angle
 * curve.
 */
@Composable
private fun CentsDialView(
    modifier: Modifier,
    freqText: String,
    smallText: String,
    cents: Float,
    fs: FloatArray?,
    tickColor: Color,
    arcColor: Color,
    textColor: Color,
    arcSweepDeg: Float = 70f,
    centerYFrac: Float = 0.86f,
    logK: Float = 5.5f,
    alpha: Float = 0.92f,
    stripHeightScale: Float = 1.8f,
    fractionLetterSpacing: Float = 0.05f
) {
    // Logarithmic mapping: small deviations get more of the arc than large ones.
    fun centsToAngle(cents: Float): Float {
        // With the defaults, 10 cents maps to about 9.2°, 50 cents to about 25.4° and 100 cents to
        // the full 35°. Anything beyond ±100 is clamped to the arc end.
        val x = (abs(cents) / 100f).coerceIn(0f, 1f)
        val y = (ln(1f + logK * x) / ln(1f + logK))
        return sign(cents) * arcSweepDeg / 2f * y.pow(alpha)
    }
    fun centsToDegOnArc(cents: Int): Float {
        // startDeg plus half the sweep is -90°, which points straight up on the canvas, so 0 cents
        // is at the top and +100 cents is at -55°.
        val startDeg = -90f - arcSweepDeg / 2f
        return startDeg + (arcSweepDeg / 2f) + centsToAngle(cents.toFloat())
    }

    var displayAngle by remember { mutableStateOf(0f) }
    var velocity by remember { mutableStateOf(0f) }
    var targetAngle by remember { mutableStateOf(0f) }

    // Only the target changes here; the spring loop moves displayAngle toward it.
    LaunchedEffect(cents) { targetAngle = centsToAngle(cents) }
    // Damped spring that moves the needle towards the target angle once per frame.
    LaunchedEffect(Unit) {
        // The acceleration is 85 × offset − 12 × velocity. Velocity also decays by exp(-1.6 × dt)
        // and is capped at 900°/s.
        val kSpring = 85f
        val kDamp   = 12f
        val decay   = 1.6f
        val maxVelocity = 900f
        val snapDeg = 0.15f
        // The first frame time seeds last, so the first step has nearly zero dt.
        var last = withFrameNanos { it }
        while (currentCoroutineContext().isActive) {
            val now = withFrameNanos { it }
            // dt is capped at 33 ms so a long gap between frames cannot throw the needle a large
            // distance in one step.
            val dt = ((now - last) / 1_000_000_000f).coerceIn(0f, 0.033f)

            val diff = targetAngle - displayAngle
            // Snapping within 0.15° at low speed ends the motion exactly on target instead of
            // oscillating indefinitely.
            if (abs(diff) < snapDeg && abs(velocity) < 2.0f) {
                velocity = 0f
                displayAngle = targetAngle
            } else {
                val accel = kSpring * diff - kDamp * velocity
                // Velocity is updated before position. Example: 10° off, at rest, dt 0.016 s gives
                // accel 850, velocity about 13.3°/s and a 0.21° step.
                velocity = (velocity + accel * dt) * exp(-decay * dt)
                velocity = velocity.coerceIn(-maxVelocity, maxVelocity)
                displayAngle = displayAngle + velocity * dt
            }
            last = now
        }
    }

    val glow = remember { Animatable(0f) }
    LaunchedEffect(cents) {
        // Each new cents value restarts a 220 ms fade, toward 1 within ±5 cents and toward 0
        // otherwise.
        glow.animateTo(if (abs(cents) <= 5f) 1f else 0f, tween(220, easing = LinearOutSlowInEasing))
    }

    // There are 21 long ticks every 10 cents; the short ticks are the 20 odd multiples of 5 from
    // -95 to 95.
    @Suppress("MagicNumber") val longTicks  = remember { (-100..100 step 10).toList() }
    @Suppress("MagicNumber") val shortTicks = remember { (-95..95 step 5).filter { it % 10 != 0 } }

    val ticksColor = spectrumColorOverride ?: DialTickColor

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Nothing is drawn until the canvas has a positive size.
        if (w <= 0f || h <= 0f) return@Canvas

        val minSide = min(w, h)
        // The radius is 80% of the shorter side and the pivot sits at 86% of the height, so only
        // the top of the circle is visible.
        val radius = minSide * 0.8f
        val cx = w / 2f
        val dialCenter = Offset(cx, h * centerYFrac)
        val digitTextSize = 0.11f * minSide

        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = arcColor.copy(alpha = 0.9f).toArgb()
            textAlign = Paint.Align.CENTER
            textSize = 0.04f * minSide
            isFakeBoldText = false
        }
        val digitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tickColor.toArgb()
            textAlign = Paint.Align.LEFT
            textSize = digitTextSize
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            isFakeBoldText = false
            letterSpacing = 0f
            fontFeatureSettings = "tnum,lnum"
        }
        // This copies the digit paint, so only the letter spacing differs for the fractional part.
        val fractionPaint = Paint(digitPaint).apply { letterSpacing = fractionLetterSpacing * 0.5f }
        val unitTextSize = 0.86f * digitTextSize
        val unitPaint = Paint(digitPaint).apply {
            letterSpacing = 0f
            textSize = unitTextSize
        }
        // The fixed width of "0000.0" in a monospace face keeps the readout from shifting as
        // digits change.
        val digitsWidth = Paint(digitPaint).apply { textSize = digitTextSize }.measureText("0000.0")
        val unitWidth = Paint(unitPaint).apply { textSize = unitTextSize }.measureText("Hz")
        val textHalfWidth = (digitsWidth + unitWidth) / 2f
        // At least 0.28 of the shorter side, which matches the strip estimate made in
        // onSizeChanged.
        val stripHalfWidth = (textHalfWidth + 2.dp.toPx()).coerceAtLeast(minSide * 0.28f)
        val lineWidth = radius * 0.011f

        val barCount = 20
        // Example: a 140 px half-width gives 14 px slots, and the first bar is centred at cx −
        // 133.
        val barDx = stripHalfWidth * 2f / barCount
        val centersX = FloatArray(barCount) { i -> cx - stripHalfWidth + i * barDx + barDx * 0.5f }
        // Raised-cosine envelope: bars fade towards both ends of the strip.
        val envAlpha = FloatArray(barCount) { i ->
            (0.5f - cos(i.toFloat() / (barCount - 1) * 6.2831855f) * 0.5f) * 0.7f + 0.2f
        }

        // The envelope starts and ends at 0.2 and rises to about 0.9 near bar 9. StripGeom bundles
        // it with the centres and slot width for drawStrip.
        class StripGeom(val dx: Float, val centersX: FloatArray, val envAlpha: FloatArray)
        val geom = StripGeom(barDx, centersX, envAlpha)

        // buildSegments uses its own copy of the curve with 5.5 and 0.92 fixed, so the ticks match
        // the needle only while logK and alpha keep their defaults. Major ticks are 3% of the
        // radius long.
        val majorSegments = buildSegments(dialCenter, radius, longTicks, radius * 0.03f, tickColor.copy(alpha = 1f), arcSweepDeg)
        val shortTickLen = 0.02f * radius
        val minorSegments = buildSegments(dialCenter, radius, shortTicks, shortTickLen, arcColor.copy(alpha = 0.62f), arcSweepDeg)

        fun rc(x: Float) = 0.5f - cos(x * 6.2831855f) * 0.5f
        // These alphas use the same raised-cosine shape with scale 0.46, so the gradient runs from
        // 0.2 at the edges to 0.66 at the centre.
        val alphaAt10 = rc(0.1f) * 0.46000004f + 0.2f
        val alphaAt90 = 0.46000004f * rc(0.9f) + 0.2f
        // The stops are fractions of the drawing area's width, because horizontalGradient spans
        // the whole area by default.
        val lineBrush = Brush.horizontalGradient(
            0f to ticksColor.copy(alpha = 0.2f),
            0.1f to ticksColor.copy(alpha = alphaAt10),
            0.5f to ticksColor.copy(alpha = 0.66f),
            0.9f to ticksColor.copy(alpha = alphaAt90),
            1f to ticksColor.copy(alpha = 0.2f)
        )

        // Outside ±5 cents the needle is tinted 36% toward white while staying opaque.
        val needleColor = if (abs(cents) <= 5f) tickColor else tintKeepOpaque(tickColor, 0.36f)
        val majorTickWidth = 0.008f * radius
        val minorTickWidth = radius * 0.005f

        // In-tune zone (±5 cents) drawn as a faint arc behind the ticks.
        val zoneStart = centsToDegOnArc(-5)
        val zoneEnd = centsToDegOnArc(5)
        val zoneStroke = minorTickWidth * 5.2f
        // The zone is inset by 0.35 of its stroke so it sits mostly inside the tick ring.
        val zoneRadius = radius - 0.35f * zoneStroke
        // min and abs keep the sweep positive whichever way the two ends are ordered.
        drawArc(
            color = tickColor.copy(alpha = 0.25f),
            startAngle = min(zoneStart, zoneEnd),
            sweepAngle = abs(zoneEnd - zoneStart),
            useCenter = false,
            topLeft = Offset(dialCenter.x - zoneRadius, dialCenter.y - zoneRadius),
            size = Size(zoneRadius * 2f, zoneRadius * 2f),
            style = Stroke(width = zoneStroke, cap = StrokeCap.Butt)
        )

        // These are drawn after the zone arc so the ticks sit on top of it.
        majorSegments.draw(this, majorTickWidth)
        minorSegments.draw(this, minorTickWidth)
        majorSegments.draw(this, majorTickWidth)
        minorSegments.draw(this, minorTickWidth)

        // The frequency label sits 5% outside the arc at 0 cents; subtracting half of ascent plus
        // descent centres it vertically on that point.
        val topRad = Math.toRadians(centsToDegOnArc(0).toDouble()).toFloat()
        val labelRadius = 1.05f * radius
        val topX = dialCenter.x + cos(topRad) * labelRadius
        val topY = dialCenter.y + sin(topRad) * labelRadius -
            (labelPaint.fontMetrics.ascent + labelPaint.fontMetrics.descent) / 2f
        drawContext.canvas.nativeCanvas.drawText(smallText, topX, topY, labelPaint)

        val digitMetrics = digitPaint.fontMetrics
        // The readout is centred at 54% of the height; shifting the baseline by half of ascent
        // plus descent centres the glyph box there.
        val textMidY = h * 0.54f
        val textBaseline = textMidY - (digitMetrics.ascent + digitMetrics.descent) / 2f
        val textHalfHeight = (abs(digitMetrics.ascent) + abs(digitMetrics.descent)) / 2f
        // The frame lines sit half a text-height beyond the glyph box, above and below.
        val frameGap = 0.5f * textHalfHeight
        val topLineY = textMidY - textHalfHeight - frameGap
        val bottomLineY = textMidY + textHalfHeight + frameGap
        val stripLeft = cx - stripHalfWidth
        val stripRight = cx + stripHalfWidth
        drawLine(lineBrush, Offset(stripLeft, topLineY), Offset(stripRight, topLineY), strokeWidth = lineWidth, cap = StrokeCap.Round)
        drawLine(lineBrush, Offset(stripLeft, bottomLineY), Offset(stripRight, bottomLineY), strokeWidth = lineWidth, cap = StrokeCap.Round)

        // Spectrum bars growing away from a frame line: upwards above the text, downwards below it.
        fun drawStrip(values: FloatArray, baseY: Float, downward: Boolean) {
            val count = values.size.coerceAtLeast(2)
            val dx = geom.dx
            // Example: radius 400 gives lineWidth 4.4 and a maximum bar height of about 71 px.
            val maxBarHeight = 9f * lineWidth * stripHeightScale
            val mid = w / 2f
            // The clip extends the full bar height on both sides of the base line, so upward and
            // downward bars both fit.
            clipRect(mid - stripHalfWidth, baseY - maxBarHeight, mid + stripHalfWidth, baseY + maxBarHeight) {
                for (i in 0 until count) {
                    // Bars are at least 1 px tall, so silent bands still show a sliver.
                    val barHeight = (values[i].coerceIn(0f, 1f) * maxBarHeight).coerceAtLeast(1f)
                    val x = geom.centersX[i]
                    val a = geom.envAlpha[i]
                    val top = if (!downward) baseY - barHeight else baseY
                    val bottom = if (!downward) baseY else baseY + barHeight
                    // Each bar fills 68% of its slot, centred on its slot centre.
                    drawRect(
                        color = ticksColor.copy(alpha = a),
                        topLeft = Offset(x - 0.34f * dx, top),
                        size = Size(0.68f * dx, bottom - top)
                    )
                }
            }
        }
        if (fs != null) {
            // The same values are drawn twice, rising above the top line and hanging below the
            // bottom line.
            drawStrip(fs, topLineY, false)
            drawStrip(fs, bottomLineY, true)
        }

        // Example: "0440.2Hz" becomes "0440.2", which splits into "0440" and ".2".
        val digits = if (freqText.endsWith("Hz")) freqText.dropLast(2) else freqText
        val textLeft = cx - textHalfWidth
        val padded = digits.padStart(6, '0')
        val intPart = padded.substring(0, 4)
        val fracPart = padded.substring(4)
        val nativeCanvas = drawContext.canvas.nativeCanvas
        // The fraction starts where the measured integer part ends. "Hz" is placed at the fixed
        // digitsWidth, so the unit does not move as the digits change.
        val intWidth = Paint(digitPaint).measureText(intPart)
        nativeCanvas.drawText(intPart, textLeft, textBaseline, digitPaint)
        nativeCanvas.drawText(fracPart, intWidth + textLeft, textBaseline, fractionPaint)
        nativeCanvas.drawText("Hz", textLeft + digitsWidth, textBaseline, unitPaint)

        // Label placed just outside the arc and rotated along its tangent, kept upright.
        fun drawTangentialLabel(text: String, labelCents: Int) {
            // Maps any angle into 0..360, for example -145 becomes 215.
            fun normalizeDeg(deg: Float) = (deg % 360f + 360f) % 360f

            // Example: -100 cents lies at -125°, its tangent normalizes to 325°, and the label is
            // rotated 325° (that is, -35°).
            val deg = centsToDegOnArc(labelCents)
            val rad = Math.toRadians(deg.toDouble()).toFloat()
            val r = radius * 1.05f
            val x = dialCenter.x + cos(rad) * r
            val y = dialCenter.y + sin(rad) * r
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = arcColor.copy(alpha = 0.82f).toArgb()
                textAlign = Paint.Align.CENTER
                textSize = min(w, h) * 0.04f
                isFakeBoldText = false
            }
            val baseline = y - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
            val tangent = normalizeDeg(deg + 90f)
            // Tangents pointing into the lower half are turned by 180° so the text is never upside
            // down.
            val rotation = if (tangent > 90f && tangent < 270f) tangent - 180f else tangent
            val canvas = drawContext.canvas.nativeCanvas
            // save and restore keep the rotation from affecting later drawing.
            canvas.save()
            canvas.rotate(rotation, x, baseline)
            canvas.drawText(text, x, baseline, paint)
            canvas.restore()
        }
        drawTangentialLabel("-100c", -100)
        drawTangentialLabel("-50c", -50)
        drawTangentialLabel("50c", 50)
        drawTangentialLabel("100c", 100)

        val needleLen = radius * 0.95f
        val tailLen = radius * 0.12f
        val needleWidth = radius * 0.018f
        val tailWidth = radius * 0.014f
        val hubRadius = radius * 0.055f
        // The needle is drawn pointing straight up and rotated clockwise by displayAngle around
        // the pivot, matching the tick angles measured from -90°.
        rotate(degrees = displayAngle, pivot = dialCenter) {
            val glowLevel = glow.value
            // The glow is skipped once the fade is practically zero.
            if (glowLevel > 0.001f) {
                val glowAlphas = floatArrayOf(0.16f, 0.1f)
                val glowWidths = floatArrayOf(1.8f * needleWidth, 1.3f * needleWidth)
                // There are two glow passes, wider and fainter first (alpha 0.16 at 1.8× needle
                // width, then 0.1 at 1.3×), with widths scaling from 90% to 100% as the glow
                // rises.
                for (k in 0 until 2) {
                    val a = glowAlphas[k] * glowLevel
                    val strokeW = glowWidths[k] * (glowLevel * 0.1f + 0.9f)
                    val glowColor = tickColor.copy(alpha = a)
                    drawLine(glowColor, dialCenter, Offset(dialCenter.x, dialCenter.y - needleLen), strokeWidth = strokeW, cap = StrokeCap.Round)
                    drawLine(glowColor, dialCenter, Offset(dialCenter.x, dialCenter.y + tailLen), strokeWidth = strokeW * 0.85f, cap = StrokeCap.Round)
                }
            }
            drawLine(needleColor, dialCenter, Offset(dialCenter.x, dialCenter.y - needleLen), strokeWidth = needleWidth, cap = StrokeCap.Round)
            drawLine(needleColor, dialCenter, Offset(dialCenter.x, dialCenter.y + tailLen), strokeWidth = tailWidth, cap = StrokeCap.Round)
        }
        // The hub is drawn after the needle to cover its pivot end; the inner dot uses textColor
        // and the short-tick length as its radius.
        drawCircle(needleColor, radius = hubRadius, center = dialCenter)
        drawCircle(textColor, radius = shortTickLen, center = dialCenter)
    }
}

/**
 * Reads the default display's refresh rate; a non-positive rate or any exception yields 60.
 */
private fun estimateDisplayRefreshHz(context: Context): Float {
    return runCatching {
        @Suppress("DEPRECATION")
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        wm.defaultDisplay.refreshRate.takeIf { it > 0f } ?: 60f
    }.getOrElse { 60f }
}

/**
 * Returns the tick lines for centsList, with each tick running inward from the arc by tickLen
 * along its radius.
 */
private fun buildSegments(
    center: Offset,
    radius: Float,
    centsList: List<Int>,
    tickLen: Float,
    color: Color,
    arcSweepDeg: Float
): Segments {
    fun centsToAngleInternal(cents: Float): Float {
        val x = (abs(cents) / 100f).coerceIn(0f, 1f)
        val y = ln(x * 5.5f + 1f) / ln(6.5f)
        return y.toDouble().pow(0.92).toFloat() * (arcSweepDeg / 2f) * sign(cents)
    }
    fun centsToDegOnArc(cents: Int): Float {
        val half = arcSweepDeg / 2f
        // As in CentsDialView, the start angle and half the sweep cancel, so 0 cents is at -90°
        // (straight up).
        return -90f - half + half + centsToAngleInternal(cents.toFloat())
    }

    // Each tick is a line segment: inner point (x, y) followed by outer point (x, y).
    val points = FloatArray(centsList.size * 4)
    // i advances by 4 per tick, so the array holds exactly four floats for each entry of
    // centsList.
    var i = 0
    for (c in centsList) {
        val rad = Math.toRadians(centsToDegOnArc(c).toDouble()).toFloat()
        val inner = radius - tickLen
        points[i] = center.x + cos(rad) * inner
        points[i + 1] = center.y + sin(rad) * inner
        points[i + 2] = center.x + cos(rad) * radius
        points[i + 3] = center.y + sin(rad) * radius
        i += 4
    }
    return Segments(points, color)
}

/**
 * Mixes each channel toward white by amount, clamped to 0..1, and forces full alpha. Example: a
 * red of 0.26 at amount 0.36 becomes 0.26 + 0.74 × 0.36 ≈ 0.53.
 */
private fun tintKeepOpaque(base: Color, amount: Float): Color {
    val a = amount.coerceIn(0f, 1f)
    val r = base.red   + (1f - base.red)   * a
    val g = base.green + (1f - base.green) * a
    val b = base.blue  + (1f - base.blue)  * a
    return Color(
        red = r.coerceIn(0f, 1f),
        green = g.coerceIn(0f, 1f),
        blue = b.coerceIn(0f, 1f),
        alpha = 1f
    )
}

// Rate-limited logging: once keys, every-nth, sampling, burst tokens, minimum interval and duplicate suppression.
private inline fun logThrottled(level: AppLog.Level, opts: AppLog.Opts, message: () -> String) {
    val log = AppLog
    val cfg = log.cfg
    // These checks run first, so a disabled or filtered level never builds its message.
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("CentsDialMeter", level)) return
    val now = System.currentTimeMillis()
    // Messages without a key share one state per level, so they throttle each other.
    val key = opts.key ?: "CentsDialMeter:${level.name}"
    // A new key starts with a full burst allowance and a window beginning now.
    val state = log.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    val onceKey = opts.onceKey
    // onceKeys.add returns false for a key already present, which suppresses repeats.
    if (onceKey != null && !log.onceKeys.add(onceKey)) return
    val everyNth = opts.everyNth
    // The per-key counter lets every nth call through; max(1, …) keeps a zero from dividing.
    if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) return
    val sample = opts.sample ?: cfg.sampling[level]
    // Only rates between 0 and 1 apply; a rate of 0.25 passes about a quarter of calls.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        // Once the burst window has elapsed, the window restarts and the tokens refill to
        // burstAllow.
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // When no token is left, the decrement is undone so the count stays at zero, and the call
        // is counted as suppressed.
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    // Calls closer than minIntervalMs to state.lastTs are counted as suppressed and dropped.
    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
        state.suppressed.incrementAndGet()
        return
    }
    // The message is built only after every rate check passes.
    val msg = message()
    // A message identical to the last one for this key within the dedup window is dropped.
    if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && msg == log.lastMsgMap[key]) {
        state.suppressed.incrementAndGet()
        return
    }
    // Hands the message, key and per-key state to AppLog for output.
    log.emitWithState(level, "CentsDialMeter", opts, now, state, key, msg)
}
