/*
 * Renders a live audio spectrum as a Compose chart with a control bar, frequency tick labels and a
 * tuner footer. SpectrumChart owns the state. It restores and persists the user settings through
 * DataStore and pushes FFT size, bar count, scale and smoothing to NativeBridge. While the
 * lifecycle is resumed it runs two loops: a background reader that turns native bytes into 0..1
 * levels for a LerpBuffer, and a vsync-paced UI loop that copies interpolated levels into shared
 * arrays, animates peaks and updates the dominant-frequency label. SpectrumChartContent receives
 * those arrays and MutableStates, so control-bar taps write the same states the effects watch.
 */
package com.dormerex.NewTuner.ui.components

import android.graphics.Paint
import android.graphics.Typeface
import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.theme.accentColor
import com.dormerex.NewTuner.ui.theme.textSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import com.dormerex.NewTuner.ui.theme.AccentColor
import com.dormerex.NewTuner.ui.theme.TextSecondary
import com.dormerex.NewTuner.ui.utils.PlainIconButton
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalConfiguration
import kotlin.math.floor
import kotlin.math.ln
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.LocalView
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * SpectrumChart ignores its binCount argument and always uses this count, so every per-bin array
 * and the native bar count are sized 512.
 */
private const val FIXED_SPECTRUM_BIN_COUNT = 512
/**
 * Minimum spacing between native peak-meta reads in the UI frame loop; the label hold there is at
 * least 250 ms, so each accepted read lands before the previous hold runs out.
 */
private const val PEAK_META_READ_INTERVAL_MS = 200L
/**
 * Low end of the frequency axis; axisParams combines it with SPECTRUM_LABEL_MIN_HZ through max, so
 * the larger of the two wins.
 */
private const val SPECTRUM_AXIS_FMIN_HZ = 20f
private const val SPECTRUM_LABEL_MIN_HZ = 20f

/**
 * Delegates to kotlin.math.ln; unqualified ln calls on a Float in this file resolve to this
 * private overload.
 */
private fun ln(x: Float): Float = kotlin.math.ln(x)

/** Rounds [x] (clamped to [min]..[max]) to the nearest power of two, preferring the lower one on ties. */
fun toPow2Clamped(x: Int, min: Int = 512, max: Int = 16384): Int {
    // Out-of-range input is clamped first, so values below 512 or above 16384 never reach the
    // search loop.
    val clamped = x.coerceIn(min, max)
    var upper = 1
    while (upper < clamped) upper = upper shl 1
    val lower = upper shr 1
    // The lower power wins only if it is still within min and no farther away; e.g. 3000 gives
    // lower 2048 (distance 952) against upper 4096 (1096), so 2048; the tie 3072 also gives 2048;
    // 100 clamps to 512, whose lower 256 is below min, so 512.
    return if (lower >= min && clamped - lower <= upper - clamped) lower else upper
}

/** Engine sample rate in Hz; 48 kHz when the native call fails. */
internal fun querySampleRateHz(): Float = runCatching { NativeBridge.getSampleRateHz().toFloat() }.getOrDefault(48000f)

/**
 * Any Throwable, including a failure to link the native library, yields false. A nonzero native
 * result counts as success, and the frame loop then reads out[0] as Hz, out[1] as dBFS and out[2]
 * as SNR in dB.
 */
internal fun getSpectrumPeakMetaSafe(out: FloatArray): Boolean =
    try {
        NativeBridge.getSpectrumPeakMeta(out) != 0
    } catch (_: Throwable) {
        false
    }

internal fun formatDominantHzText(hz: Float): String {
    // Works in integer tenths: 440.04 Hz gives round(4400.4) = 4400, so whole 440 and fraction 0,
    // giving "440.0 Hz".
    val tenths = round(hz * 10f).toInt()
    return "${tenths / 10}.${abs(tenths % 10)} Hz"
}

private fun formatFooterFreqText(hz: Float): String {
    // Same tenths rounding as formatDominantHzText, but the whole part is left-padded with zeros
    // to four digits behind a fixed prefix; 82.41 Hz gives tenths 824, pad 2, so the number reads
    // "0082.4Hz".
    val tenths = round(hz * 10f).toInt()
    val whole = tenths / 10
    val frac = abs(tenths % 10)
    val wholeText = whole.toString()
    val pad = max(0, 4 - wholeText.length)
    val zeros = CharArray(pad) { '0' }
    return "\u9891\u7387\uff1a" + zeros.concatToString() + wholeText + "." + frac + "Hz"
}

private fun isFooterFreqLegal(hz: Float): Boolean {
    // Accepts only finite positive values whose rounded whole part has at most four digits,
    // matching the padding in formatFooterFreqText; 9999.96 rounds to 100000 tenths, whole 10000,
    // and is rejected, while 0.04 is accepted with whole 0.
    if (hz.isFinite() && hz > 0f) {
        val whole = round(hz * 10f).toInt() / 10
        if (whole in 0 until 10000) return true
    }
    return false
}

/**
 * Hosts the whole spectrum view and its state machine: settings restore and persistence, native
 * configuration, the background byte reader, the paced UI frame loop and the help dialog. Several
 * tuning parameters are taken as given; per-bin work always uses the fixed bin count, and the
 * native effects run only while the host lifecycle is RESUMED.
 */
@OptIn(FlowPreview::class)
@Composable
fun SpectrumChart(
    modifier: Modifier = Modifier,
    binCount: Int = FIXED_SPECTRUM_BIN_COUNT,
    fps: Int = 60,
    nativeReadHz: Int = 120,
    useDbScale: Boolean = true,
    dbFloor: Float = -90f,
    displayCeilDb: Float = 0f,
    gain: Float = 1.0f,
    attack: Float = 0.35f,
    release: Float = 0.35f,
    lineGain: Float = 1.0f,
    sampleRateHz: Float? = null,
    showDebug: Boolean = false,
    footerInfo: SpectrumFooterInfo? = null,
    peakHoldMs: Int = 80,
    peakGravity: Float = 0.3f,
    barWidthRatio: Float = 1.0f,
    fillAlpha: Float = 0.95f,
    initialScale: SpectrumScale = SpectrumScale.Log,
    showFooter: Boolean = true,
    lineMode: Boolean = true,
    showGrid: Boolean = true,
    initialFreqLabelEnabled: Boolean = true,
    labelTextScale: Float = 1.35f,
    topPaddingFrac: Float = 0.08f,
    bottomPaddingFrac: Float = 0.06f,
    minHzForDetect: Float = 20f,
    labelMinSnrDb: Float = 12f,
    labelMinAmpDbfs: Float = -90f,
    labelHysteresisDb: Float = 3f,
    labelHoldMs: Int = 200,
    aggregation: AggregationMode = AggregationMode.Max,
    peakFallMs: Float = 2000f,
    labelFadeMs: Float = 1200f,
    dominantHoldMs: Float = 2000f,
    initialStyle: ChartStyle = if (lineMode) ChartStyle.Line else ChartStyle.Bars
) {
    val TAG_R = "SpectrumChart/Read"
    // The caller's value is kept only so the init log can report that it was overridden.
    val binCountRequested = binCount
    // The chart always runs with a fixed number of bins.
    @Suppress("NAME_SHADOWING")
    val binCount = FIXED_SPECTRUM_BIN_COUNT
    // Constant true, so the reader and frame-loop guards on useLerp always pass.
    val useLerp = true

    val context = LocalContext.current

    LaunchedEffect(Unit) {
        // Logs once per app run, keyed by the onceKey, when the caller asked for another bin
        // count.
        if (binCountRequested != binCount) {
            AppLog.info("SpectrumChart/Init", AppLog.Opts(onceKey = "binCount-force-512")) {
                "binCount requested=$binCountRequested, forced to $binCount"
            }
        }
    }

    // The font asset is loaded on the IO dispatcher; the value stays null until loading finishes,
    // and also when the asset cannot be read.
    val bravuraTf by produceState<Typeface?>(initialValue = null, context) {
        value = withContext(Dispatchers.IO) {
            runCatching { Typeface.createFromAsset(context.assets, "fonts/Bravura.otf") }.getOrNull()
        }
    }

    val accent = accentColor
    val textSec = textSecondary
    val bg = MaterialTheme.colorScheme.background
    // Background luminance below 0.5 counts as dark, and the soft accent then gets alpha 0.22
    // instead of 0.12 so it remains visible.
    val isDarkBg = remember(bg) { bg.luminance() < 0.5f }
    val accentSoft = accent.copy(alpha = if (isDarkBg) 0.22f else 0.12f)

    val density = LocalDensity.current
    // Pixel sizes are converted once per composition here and handed to the drawing code as plain
    // floats, so the draw pass needs no density lookups.
    val sp10Px = with(density) { 10.sp.toPx() }
    val sp12Px = with(density) { 12.sp.toPx() }
    val dp1Px = with(density) { 1.dp.toPx() }
    val dp2Px = with(density) { 2.dp.toPx() }
    val dp4Px = with(density) { 4.dp.toPx() }
    val dp6Px = with(density) { 6.dp.toPx() }
    val dp8Px = with(density) { 8.dp.toPx() }
    val dp14Px = with(density) { 14.dp.toPx() }
    val dp20Px = with(density) { 20.dp.toPx() }

    // Each Paint is created once and kept across recompositions; the canvases overwrite color and
    // textSize on every draw, so the settings given here are only the fixed ones.
    val axisLabelPaint by remember {
        mutableStateOf(Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER })
    }
    val footerPaint by remember {
        mutableStateOf(Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.LEFT
            typeface = Typeface.MONOSPACE
            fontFeatureSettings = "tnum"
        })
    }
    val dominantLabelPaint by remember {
        mutableStateOf(Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER })
    }
    val barPaint by remember {
        mutableStateOf(Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL })
    }
    val peakDotPaint by remember {
        mutableStateOf(Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL })
    }
    val strokePaint by remember {
        mutableStateOf(Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE })
    }
    // One line segment (x0, y0, x1, y1) per adjacent bin pair, so 511 segments and 2044 floats for
    // 512 bins.
    val lineSegs = remember { FloatArray((binCount - 1).coerceAtLeast(0) * 4) }
    val linePaint by remember {
        mutableStateOf(Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        })
    }

    val screenHz = rememberScreenRefreshRate()
    // The buffer is created once with the refresh rate at first composition; later rate changes
    // reach it only through updateFpsSafe in the next effect.
    val lerp = remember { LerpBuffer(binCount, screenHz) }
    LaunchedEffect(screenHz) { lerp.updateFpsSafe(screenHz) }

    LaunchedEffect(Unit) {
        AppLog.info(TAG_R, AppLog.Opts(onceKey = "SpectrumChart-init")) {
            "compose SpectrumChart init binCount=$binCount fps=$fps nativeReadHz=$nativeReadHz floor=$dbFloor " +
                "ceil=$displayCeilDb attack=$attack release=$release lineGain=$lineGain " +
                "initialScale=$initialScale initialStyle=$initialStyle"
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Several effects below take isResumed as a key, so pausing cancels the native reader and the
    // frame loop, and resuming restarts them.
    var isResumed by remember { mutableStateOf(false) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> isResumed = true
                Lifecycle.Event.ON_PAUSE -> isResumed = false
                else -> Unit
            }
        }
        // Seeds the flag from the current lifecycle state before observing, because the observer
        // only reports later transitions.
        isResumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Saveable states with explicit keys survive configuration changes; the persisted DataStore
    // values overwrite them once the restore effect runs.
    val scaleMs = rememberSaveable("spectrum_scale_mode") { mutableStateOf(initialScale) }
    var scale by scaleMs
    val fftOptions = remember { listOf(512, 1024, 2048, 4096, 8192, 16384) }
    val fftNMs = rememberSaveable("spectrum_fft_n") { mutableStateOf(4096) }
    var fftN by fftNMs
    val chartStyleMs = rememberSaveable("spectrum_chart_style_state") { mutableStateOf(initialStyle) }
    var chartStyle by chartStyleMs
    val peakDotsMs = rememberSaveable("spectrum_label_peak_dots") { mutableStateOf(true) }
    var peakDotsEnabled by peakDotsMs
    val freqLabelMs = rememberSaveable("spectrum_label_freq") { mutableStateOf(initialFreqLabelEnabled) }
    var freqLabelEnabled by freqLabelMs
    // Stays false until DataStore has been read; the persistence effect and the FFT-size effect
    // wait on it so default values never overwrite stored ones or reach native code first.
    var restored by remember { mutableStateOf(false) }
    val floorDbMs = rememberSaveable("spectrum_floor_db_dynamic") { mutableStateOf(dbFloor) }
    var floorDbState by floorDbMs

    LaunchedEffect(Unit) {
        // first() takes one snapshot of the preferences. Absent keys leave the saved state alone,
        // any scale string other than LOG selects Line, FFT sizes outside fftOptions are ignored,
        // and unknown style names fall back to Bars.
        val prefs = context.appDataStore.data.first()
        prefs[PrefKeys.SPECTRUM_SCALE_MODE]?.let { v ->
            scale = if (v.equals("LOG", ignoreCase = true)) SpectrumScale.Log else SpectrumScale.Line
        }
        prefs[PrefKeys.SPECTRUM_FFT_N]?.let { n -> if (n in fftOptions) fftN = n }
        prefs[PrefKeys.SPECTRUM_LABEL_PEAK_DOTS]?.let { peakDotsEnabled = it }
        prefs[PrefKeys.SPECTRUM_LABEL_FREQ]?.let { freqLabelEnabled = it }
        prefs[PrefKeys.SPECTRUM_CHART_STYLE]?.let { s ->
            chartStyle = when (s.uppercase(Locale.ROOT)) {
                "LINE" -> ChartStyle.Line
                "AREA" -> ChartStyle.Area
                else -> ChartStyle.Bars
            }
        }
        prefs[PrefKeys.SPECTRUM_FLOOR_DB_LAST]?.let { floorDbState = it }
        restored = true
        AppLog.info(TAG_R, AppLog.Opts(key = "restored", onceKey = "restored-DS")) {
            "restored DS: scale=$scale fftN=$fftN chartStyle=$chartStyle peakDots=$peakDotsEnabled " +
                "labelFreq=$freqLabelEnabled floorDb=$floorDbState"
        }
    }

    // Persist the user settings once they have been restored.
    LaunchedEffect(restored) {
        if (!restored) return@LaunchedEffect
        // snapshotFlow re-reads the six states whenever any of them changes; distinctUntilChanged
        // drops equal tuples and the 300 ms debounce collapses a burst of taps, such as repeated
        // floor nudges, into one DataStore write of the last tuple.
        snapshotFlow { SixState(scale, fftN, peakDotsEnabled, freqLabelEnabled, chartStyle, floorDbState) }
            .distinctUntilChanged()
            .debounce(300L)
            .collect { (savedScale, savedFftN, savedPeakDots, savedFreqLabel, savedStyle, savedFloorDb) ->
                context.appDataStore.edit { p ->
                    p[PrefKeys.SPECTRUM_SCALE_MODE] = if (savedScale == SpectrumScale.Log) "LOG" else "LINE"
                    p[PrefKeys.SPECTRUM_FFT_N] = savedFftN
                    p[PrefKeys.SPECTRUM_LABEL_PEAK_DOTS] = savedPeakDots
                    p[PrefKeys.SPECTRUM_LABEL_FREQ] = savedFreqLabel
                    p[PrefKeys.SPECTRUM_CHART_STYLE] = savedStyle.name.uppercase(Locale.ROOT)
                    p[PrefKeys.SPECTRUM_FLOOR_DB_LAST] = savedFloorDb
                }
            }
    }

    val isLogScale = scale == SpectrumScale.Log

    // Per-bin working arrays shared with the drawing code: mags holds the interpolated 0..1
    // levels, lineView a smoothed copy for Line and Area, and peak, peakVel and peakHoldFrames the
    // falling peak dots of the Bars style; all are mutated in place.
    val mags = remember { FloatArray(binCount) { 0.01f } }
    val lineView = remember { FloatArray(binCount) { 0.01f } }
    val peak = remember { FloatArray(binCount) }
    val peakVel = remember { FloatArray(binCount) { 0f } }
    val peakHoldFrames = remember { IntArray(binCount) { 0 } }
    // barPts holds four floats per bin and pointPts two; the canvas onSizeChanged writes only
    // their x slots and the bin centres in binXs.
    val barPts = remember { FloatArray(binCount * 4) }
    val pointPts = remember { FloatArray(binCount * 2) }
    val binXs = remember { FloatArray(binCount) }

    // Mutating the arrays in place is not observed by Compose, so this counter, bumped once per
    // accepted frame and passed on as markerVersionState, is the per-frame state change.
    val frameTokenMs = remember { mutableIntStateOf(0) }
    var frameToken by frameTokenMs
    val dominantHzMs = remember { mutableStateOf(0f) }
    var dominantHz by dominantHzMs
    val dominantUntilMs = remember { mutableStateOf(0L) }
    var dominantVisibleUntilMs by dominantUntilMs
    val dominantLabelMs = remember { mutableStateOf("") }
    var dominantLabelText by dominantLabelMs

    // Resets text, frequency and expiry together so the label cannot reappear from a stale expiry
    // time.
    fun clearDominant() {
        dominantHz = 0f
        dominantLabelText = ""
        dominantVisibleUntilMs = 0L
    }

    fun bumpFrameToken() {
        frameToken++
    }

    val showHelpMs = rememberSaveable { mutableStateOf(false) }
    var showHelp by showHelpMs
    val helpScroll = rememberSaveable(saver = ScrollState.Saver) { ScrollState(0) }

    // The -1 start value fails isFooterFreqLegal, so until a throttled frequency is accepted the
    // footer falls back to the live footerInfo.freqHz.
    var footerFreqStable by rememberSaveable("spectrum_footer_freq_stable") { mutableStateOf(-1f) }
    var lastFooterFreqUpdateMs by remember { mutableStateOf(0L) }
    val cachedFsMs = remember { mutableStateOf(48000f) }
    var cachedFs by cachedFsMs

    // Refreshes the engine sample rate once a second while resumed, falling back to 48 kHz when
    // the native call throws; the axis, overlay and smoothing coefficients all key on cachedFs.
    LaunchedEffect(isResumed) {
        while (isResumed) {
            cachedFs = runCatching { NativeBridge.getSampleRateHz().toFloat() }.getOrDefault(48000f)
            delay(1000L)
        }
    }

    // Both coefficients depend on fftN/4096, because the sample rate cancels out of the
    // window-length ratio; coerceAtLeast(1f) keeps a zero rate from producing NaN. Release does
    // not use attack, so attack is not one of its keys.
    val dynamicAttack = remember(fftN, cachedFs, attack) {
        calcAttackForWindow(attack, fftN, cachedFs.coerceAtLeast(1f))
    }
    val dynamicRelease = remember(fftN, cachedFs) {
        calcReleaseForWindow(fftN, cachedFs.coerceAtLeast(1f))
    }

    var lastAppliedFftN by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(fftN, restored, isResumed) {
        if (restored && isResumed) {
            // A non-power-of-two fftN is written back, which restarts this effect with the clamped
            // value; the second run then reaches the native call.
            val n = toPow2Clamped(fftN)
            if (fftN != n) {
                AppLog.debug(TAG_R, AppLog.Opts(onceKey = "fftN-clamp-$fftN-$n")) { "fftN=$fftN clamped -> $n" }
                fftN = n
            }
            if (lastAppliedFftN != n) {
                // Recorded before the call, so each size is sent at most once even if the native
                // call fails, until fftN changes again.
                lastAppliedFftN = n
                runCatching { NativeBridge.setFftSize(n) }
                    .onSuccess {
                        AppLog.debug(TAG_R, AppLog.Opts(onceKey = "setFftSize-$n")) { "setFftSize($n) OK" }
                    }
                    .onFailure { e ->
                        AppLog.warn(TAG_R, AppLog.Opts(key = "setFftSize-fail", minIntervalMs = 3000L)) {
                            "setFftSize($n) failed: ${e.message}"
                        }
                    }
            }
        }
    }

    LaunchedEffect(useDbScale, sampleRateHz) {
        // Enables dBFS output and sets the analysis rate from sampleRateHz, or from the engine
        // when it is null; the rate is truncated to Int and kept at least 1. Failures are only
        // logged.
        runCatching {
            NativeBridge.setSpectrumDbfs(true)
            val fs = (sampleRateHz ?: querySampleRateHz()).toInt().coerceAtLeast(1)
            NativeBridge.setAnalysisSampleRate(fs)
            fs
        }
            .onSuccess { fs ->
                AppLog.debug(TAG_R, AppLog.Opts(onceKey = "analysis-cfg-$fs")) {
                    "analysis cfg OK: dbfs=$useDbScale fs=$fs"
                }
            }
            .onFailure { e -> AppLog.warn(TAG_R) { "analysis cfg failed: ${e.message}" } }
    }

    LaunchedEffect(floorDbState, restored, isResumed) {
        if (!restored || !isResumed) return@LaunchedEffect
        // Waits for one frame before logging, and the restarts caused by floor changes cancel any
        // pending log.
        withFrameNanos { }
        withContext(Dispatchers.Default) {
            AppLog.debug(TAG_R) { "floorDb=$floorDbState" }
        }
    }

    var lastAppliedBarCount by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(binCount, isResumed) {
        if (!isResumed) return@LaunchedEffect
        // lastAppliedBarCount outlives pause and resume, and binCount is fixed, so this sends the
        // count once per composition; the background reader also sets it each time it starts.
        if (lastAppliedBarCount != binCount) {
            runCatching { NativeBridge.setSpectrumBarCount(binCount) }
                .onSuccess {
                    AppLog.debug(TAG_R, AppLog.Opts(onceKey = "barCount-$binCount")) { "barCount=$binCount" }
                }
                .onFailure { e -> AppLog.warn(TAG_R) { "setSpectrumBarCount failed: ${e.message}" } }
            lastAppliedBarCount = binCount
        }
    }

    var lastAppliedScale by remember { mutableStateOf<SpectrumScale?>(null) }
    var lastAppliedEma by remember { mutableStateOf<Pair<Float, Float>?>(null) }
    LaunchedEffect(scale, dynamicAttack, dynamicRelease, isResumed) {
        if (!isResumed) return@LaunchedEffect
        // Native scale mode is 1 for Log and 0 for Line.
        val scaleMode = if (isLogScale) 1 else 0
        if (lastAppliedScale != scale) {
            runCatching { NativeBridge.setSpectrumBarScale(scaleMode) }
                .onSuccess {
                    AppLog.debug(TAG_R, AppLog.Opts(onceKey = "barScale-$scaleMode")) { "barScale mode=$scaleMode" }
                }
                .onFailure { e -> AppLog.warn(TAG_R) { "setSpectrumBarScale failed: ${e.message}" } }
            lastAppliedScale = scale
        }
        // The Pair compares by value, so recomputing equal coefficients does not call native code
        // again.
        val ema = dynamicAttack to dynamicRelease
        if (lastAppliedEma != ema) {
            runCatching { NativeBridge.setSpectrumEma(dynamicAttack, dynamicRelease) }
                .onSuccess {
                    AppLog.debug(TAG_R, AppLog.Opts(key = "ema-apply", minIntervalMs = 2000L)) {
                        "ema applied a=$dynamicAttack r=$dynamicRelease"
                    }
                }
                .onFailure { e -> AppLog.warn(TAG_R) { "setSpectrumEma failed: ${e.message}" } }
            lastAppliedEma = ema
        }
    }

    val FOOTER_FREQ_MIN_INTERVAL_MS = 200L
    LaunchedEffect(footerInfo?.freqHz) {
        val info = footerInfo ?: return@LaunchedEffect
        val hz = info.freqHz
        if (!isFooterFreqLegal(hz)) return@LaunchedEffect
        val now = SystemClock.uptimeMillis()
        // A frequency that arrives within 200 ms of the last accepted one is deferred until the
        // interval has passed. A newer freqHz restarts this effect and replaces it.
        val waitMs = FOOTER_FREQ_MIN_INTERVAL_MS - (now - lastFooterFreqUpdateMs)
        // Example: if the last value was accepted at t=1000 ms and a new one arrives at t=1050,
        // this waits 150 ms and accepts it at t=1200; a value arriving after t=1200 is accepted at
        // once.
        if (waitMs > 0L) delay(waitMs)
        lastFooterFreqUpdateMs = SystemClock.uptimeMillis()
        footerFreqStable = hz
    }

    val footerCache = remember(
        footerFreqStable,
        footerInfo?.a4Hz,
        footerInfo?.transposeLabel,
        footerInfo?.centsModeLabel
    ) {
        // Recomputed only when the stable frequency or the A4, transpose or temperament inputs
        // change. The frequency prefers the throttled value, then the live one, and otherwise
        // shows a zero placeholder; blank transpose or temperament labels get fixed defaults.
        footerInfo?.let { info ->
            val hz = when {
                isFooterFreqLegal(footerFreqStable) -> footerFreqStable
                isFooterFreqLegal(info.freqHz) -> info.freqHz
                else -> Float.NaN
            }
            val freqText = if (hz.isFinite()) formatFooterFreqText(hz) else "\u9891\u7387\uff1a0000.0Hz"
            val a4Text = "A4\uff1a" + info.a4Hz + "Hz"
            val transposeText = info.transposeLabel.ifBlank { "\u79fb\u8c03\uff1a+0" }
            val temperamentText = "\u97f3\u5f8b\uff1a" + info.centsModeLabel.ifBlank { "\u2014" }
            FooterTextCache(freqText, a4Text, transposeText, temperamentText)
        }
    }

    // Re-seed the style specific buffers when the chart style or the peak dots change.
    LaunchedEffect(chartStyle, peakDotsEnabled) {
        // Line and Area start from the current levels so the smoothed line does not jump from old
        // data; Bars reseeds each peak at its current level with zero fall speed and no hold.
        if (chartStyle != ChartStyle.Bars) {
            mags.copyInto(lineView)
        } else {
            mags.copyInto(peak)
            for (i in 0 until binCount) {
                peakVel[i] = 0f
                peakHoldFrames[i] = 0
            }
        }
    }

    // fmin and fmax bound the axis; denomLin is the linear span and invLnSpan is 1/ln(fmax/fmin),
    // or 0 on the linear scale.
    data class AxisParams(val fmin: Float, val fmax: Float, val denomLin: Float, val invLnSpan: Float)

    val axisParams = remember(cachedFs, isLogScale) {
        /**
         * At 48 kHz fmax is min(20000, 24000) = 20000 and fmin 20, so invLnSpan = 1/ln(1000) ≈
         * 0.145 in Log mode; at 16 kHz fmax drops to 8000.
         */
        val fmax = min(20000f, cachedFs / 2f).coerceAtLeast(1f)
        val fmin = max(1f, max(SPECTRUM_AXIS_FMIN_HZ, SPECTRUM_LABEL_MIN_HZ)).coerceAtMost(0.9f * fmax)
        val denomLin = (fmax - fmin).coerceAtLeast(0.001f)
        val invLnSpan = if (isLogScale) {
            val ratio = fmax / fmin
            val lnSpan = if (ratio.isFinite() && ratio > 1f) kotlin.math.ln(ratio) else 0f
            if (lnSpan > 0f) 1f / lnSpan else 0f
        } else {
            0f
        }
        AxisParams(fmin, fmax, denomLin, invLnSpan)
    }

    // Background reader: pulls spectrum frames from native code into the lerp buffer.
    LaunchedEffect(binCount, nativeReadHz, screenHz, useLerp, isResumed, floorDbState) {
        if (!isResumed) return@LaunchedEffect
        if (!useLerp) return@LaunchedEffect
        runCatching { NativeBridge.setSpectrumBarCount(binCount) }
            .onFailure { e -> AppLog.warn(TAG_R) { "pre setSpectrumBarCount($binCount) failed: ${e.message}" } }
        // The read rate is the smallest of nativeReadHz, the screen rate and 60, kept within
        // 15..60; with the defaults 120 and 60 Hz that is 60 reads per second, a 16 ms delay.
        val readHz = min(nativeReadHz, min(screenHz, 60)).coerceIn(15, 60)
        val readDelayMs = (1000f / readHz).toLong().coerceAtLeast(10L)
        AppLog.info(TAG_R, AppLog.Opts(onceKey = "render-loop-start-v2")) {
            "render loop(v2) start: bins=$binCount readHz=$readHz readDelayMs=$readDelayMs (bg thread)"
        }
        // Scratch buffers are allocated once per effect run and reused on every read.
        val raw = ByteArray(binCount)
        val levels = FloatArray(binCount)
        val dbValues = FloatArray(binCount)
        // The floor is captured once; the effect takes floorDbState as a key, so a new floor
        // cancels this loop and starts one with the new value.
        val floorDb = floorDbState
        withContext(Dispatchers.Default) {
            while (isActive) {
                // Levels are converted only when the native call returns a positive value;
                // otherwise the LerpBuffer keeps its last target.
                if (NativeBridge.getSpectrumBars(raw) > 0) {
                    for (k in 0 until binCount) {
                        // Each byte is read as unsigned 0..255 and mapped linearly from the floor
                        // up to 0 dB; with floor -90, byte 255 gives 0 dB and level 1, byte 128
                        // gives about -44.8 dB and level 0.502, byte 0 gives -90 dB and level 0.
                        // For a negative floor the level equals byte/255, and a floor of 0 or
                        // above gives all zeros.
                        dbValues[k] = floorDb * (1f - (raw[k].toInt() and 0xFF) / 255f)
                        levels[k] = if (floorDb < 0f) ((dbValues[k] - floorDb) / -floorDb).coerceIn(0f, 1f) else 0f
                    }
                    lerp.updateTarget(levels)
                }
                delay(readDelayMs)
            }
        }
    }

    // UI frame loop: interpolates, smooths the line view, updates peaks and the dominant label.
    LaunchedEffect(
        isResumed, useLerp, binCount, fps, screenHz, chartStyle, peakDotsEnabled, peakHoldMs, peakGravity,
        labelMinSnrDb, labelMinAmpDbfs, labelHysteresisDb, minHzForDetect, labelHoldMs
    ) {
        if (!isResumed || !useLerp) return@LaunchedEffect
        // fps of 0 or less follows the screen rate; otherwise the lower of fps and the screen rate
        // is used, with at least 15 frames per second.
        val capFps = (if (fps <= 0) screenHz else min(fps, screenHz)).coerceIn(15, screenHz.coerceAtLeast(15))
        val frameNs = (1_000_000_000L / capFps).coerceAtLeast(1L)
        // A quarter screen frame of slack keeps vsync jitter from skipping frames, and keeps a
        // 90 or 144 Hz screen from running above capFps.
        val slackNs = 1_000_000_000L / screenHz.coerceAtLeast(1) / 4
        AppLog.info(TAG_R, AppLog.Opts(onceKey = "ui-frame-start-v2")) {
            "UI frame loop(v2) start: capFps=$capFps screenHz=$screenHz bins=$binCount style=$chartStyle"
        }
        val peakMeta = FloatArray(3)
        var lastMetaReadMs = 0L
        var lastFrameNs = 0L
        while (isActive && isResumed && useLerp) {
            withFrameNanos { now ->
                if (lastFrameNs != 0L && now - lastFrameNs < frameNs - slackNs) return@withFrameNanos
                // The first frame assumes one nominal frame interval, since there is no previous
                // timestamp.
                val dtNs = if (lastFrameNs == 0L) frameNs else now - lastFrameNs
                lastFrameNs = now
                val dtSec = dtNs / 1e9
                // Kept at least 1 ms so the hold-frame division below can never divide by zero.
                val dtMs = (dtNs / 1e6).toFloat().coerceAtLeast(1f)
                lerp.currentInto(mags)
                val isLine = chartStyle != ChartStyle.Bars
                val doPeaks = chartStyle == ChartStyle.Bars && peakDotsEnabled
                if (isLine) {
                    for (i in 0 until binCount) {
                        val prev = mags[if (i > 0) i - 1 else 0]
                        val cur = mags[i]
                        val next = mags[if (i + 1 < binCount) i + 1 else binCount - 1]
                        // A 1-2-1 kernel, with the end bins repeating their own value; prev 0.2,
                        // cur 0.6, next 0.2 give (0.2 + 1.2 + 0.2) / 4 = 0.4.
                        lineView[i] = (prev + cur * 2f + next) * 0.25f
                    }
                }
                if (doPeaks) {
                    // The hold is counted in frames of the current length; 80 ms at 16.67 ms per
                    // frame gives 4 frames.
                    val holdFrames = (peakHoldMs / dtMs).toInt().coerceAtLeast(0)
                    val dt = dtSec.toFloat()
                    for (i in 0 until binCount) {
                        val v = mags[i].coerceIn(0f, 1f)
                        // A level at or above the peak lifts it and restarts the hold. After the
                        // hold the peak falls with speed growing by peakGravity per second, in
                        // 0..1 units, so with 0.3 it falls about 0.15 in its first second, and it
                        // never falls below the live level.
                        if (v >= peak[i]) {
                            peak[i] = v
                            peakVel[i] = 0f
                            peakHoldFrames[i] = holdFrames
                        } else {
                            val hold = peakHoldFrames[i]
                            if (hold > 0) {
                                peakHoldFrames[i] = hold - 1
                            } else {
                                peakVel[i] += peakGravity * dt
                                peak[i] = (peak[i] - peakVel[i] * dt).coerceIn(0f, 1f)
                                if (peak[i] < v) {
                                    peak[i] = v
                                    peakVel[i] = 0f
                                }
                            }
                        }
                    }
                }
                if (freqLabelEnabled) {
                    val nowMs = SystemClock.uptimeMillis()
                    val visible = nowMs < dominantVisibleUntilMs
                    if (nowMs - lastMetaReadMs >= PEAK_META_READ_INTERVAL_MS) {
                        lastMetaReadMs = nowMs
                        if (getSpectrumPeakMetaSafe(peakMeta) && peakMeta[0].isFinite()) {
                            val hz = peakMeta[0]
                            val ampDbfs = peakMeta[1]
                            val snrDb = peakMeta[2]
                            // A visible label only needs the lower, hysteresis-reduced SNR to stay.
                            val keepSnrDb = (labelMinSnrDb - labelHysteresisDb).coerceAtLeast(0f)
                            val snrOk = if (visible) snrDb >= keepSnrDb else snrDb >= labelMinSnrDb
                            if (hz >= minHzForDetect && snrOk && ampDbfs >= labelMinAmpDbfs) {
                                dominantHz = hz
                                // The label holds for at least 250 ms; each accepted read pushes
                                // the expiry forward.
                                dominantVisibleUntilMs = nowMs + max(labelHoldMs.toLong(), 250L)
                                dominantLabelText = formatDominantHzText(hz)
                            } else if (!visible) {
                                clearDominant()
                            }
                        } else if (!visible) {
                            clearDominant()
                        }
                    } else if (!visible && dominantLabelText.isNotEmpty()) {
                        clearDominant()
                    }
                } else if (dominantLabelText.isNotEmpty()) {
                    clearDominant()
                }
                bumpFrameToken()
            }
        }
        AppLog.debug(TAG_R, AppLog.Opts(onceKey = "ui-frame-end-v2")) { "UI frame loop(v2) end" }
    }

    // The control bar, chart and footer; the paints keep their identity, so plain states carry them.
    BoxWithConstraints(modifier) {
        // Receives the same MutableState objects the effects above read and write, such as
        // chartStyleMs, fftNMs and floorDbMs, so a tap in the control bar drives persistence and
        // native configuration directly; the mutable arrays are shared by reference, not copied.
        SpectrumChartContent(
            showControlBar = true, footer = if (showFooter) footerCache else null, now0 = textSec,
            chartStyleState = chartStyleMs, showHelpState = showHelpMs, peakVisibleState = peakDotsMs,
            peakFreqVisibleState = freqLabelMs, scaleState = scaleMs, isLogScale = isLogScale,
            tags = fftOptions, tagState = fftNMs, noiseFloorState = floorDbMs, noiseFloorDb = sp10Px,
            freqs = binXs, freqLinePoints = barPts, vDisplayed = pointPts, markerStart = accent,
            markerLevelDb = fillAlpha, markerOffsetDb = dp1Px, specMax = dp14Px, effPxPerHz = dp4Px,
            frozenMag = mags, noiseClampedAmpA0 = barWidthRatio, inputDmScratch = peak, noiseDmAmp = dp2Px,
            dmAmp = lineView, areaPoly = lineGain, noiseFloorLine = lineSegs, secP0 = accentSoft,
            ny = sp12Px, hsDm = sp12Px, dm = dp8Px, niPx = dp4Px, overlayLevelState = cachedFsMs,
            binCount = binCount, markerVersionState = frameTokenMs,
            drawStateA = remember { mutableStateOf(barPaint) }, drawStateB = remember { mutableStateOf(peakDotPaint) },
            drawStateC = remember { mutableStateOf(strokePaint) }, drawStateD = remember { mutableStateOf(dominantLabelPaint) },
            drawStateE = remember { mutableStateOf(linePaint) }, drawStateF = dominantLabelMs, drawStateG = dominantHzMs,
            drawStateH = dominantUntilMs, footerStateA = remember { mutableStateOf(footerPaint) },
            footerStateB = remember { mutableStateOf(axisLabelPaint) },
        )
    }

    // The dialog is shown after the chart, and its scroll position is saved across configuration
    // changes.
    if (showHelp) {
        SpectrumHelpDialog(helpScroll) { showHelp = false }
    }
}

// Content of the spectrum chart: an optional control bar (chart style, peak labels,
// scale, FFT precision, noise floor), the chart area with its static overlay and
// canvas, and an optional footer overlay below it.
@Composable
internal fun BoxWithConstraintsScope.SpectrumChartContent(
  showControlBar: Boolean,
  footer: FooterTextCache?,
  now0: Color,
  chartStyleState: MutableState<ChartStyle>,
  showHelpState: MutableState<Boolean>,
  peakVisibleState: MutableState<Boolean>,
  peakFreqVisibleState: MutableState<Boolean>,
  scaleState: MutableState<SpectrumScale>,
  isLogScale: Boolean,
  tags: List<Int>,
  tagState: MutableState<Int>,
  noiseFloorState: MutableState<Float>,
  noiseFloorDb: Float,
  freqs: FloatArray,
  freqLinePoints: FloatArray,
  vDisplayed: FloatArray,
  markerStart: Color,
  markerLevelDb: Float,
  markerOffsetDb: Float,
  specMax: Float,
  effPxPerHz: Float,
  frozenMag: FloatArray,
  noiseClampedAmpA0: Float,
  inputDmScratch: FloatArray,
  noiseDmAmp: Float,
  dmAmp: FloatArray,
  areaPoly: Float,
  noiseFloorLine: FloatArray,
  secP0: Color,
  ny: Float,
  hsDm: Float,
  dm: Float,
  niPx: Float,
  overlayLevelState: MutableState<Float>,
  binCount: Int,
  markerVersionState: MutableIntState,
  drawStateA: MutableState<Paint>,
  drawStateB: MutableState<Paint>,
  drawStateC: MutableState<Paint>,
  drawStateD: MutableState<Paint>,
  drawStateE: MutableState<Paint>,
  drawStateF: MutableState<String>,
  drawStateG: MutableState<Float>,
  drawStateH: MutableState<Long>,
  footerStateA: MutableState<Paint>,
  footerStateB: MutableState<Paint>,
) {
  // One Path instance is kept across recompositions and handed to the drawing pass instead of
  // allocating one per frame.
  val path = remember { Path() }
  // 底部信息栏高度：可用高度的 15%，限制在 36–56dp
  val footerHeight = (maxHeight * 0.15f).coerceIn(36.dp, 56.dp)

  // Control bar on top, the chart box taking all remaining height through weight(1f), and the
  // footer of fixed height at the bottom.
  Column(
    modifier = Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // 顶部控制条
    if (showControlBar) {
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
      ) {
        // 第一行：样式 [折线|条形图|面积] [帮助]
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          BasicText(
            text = "样式：",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          Spacer(Modifier.width(6.dp))
          // Selection compares the current style state; tapping writes the new style into the
          // shared state, which restarts the style-dependent effects in SpectrumChart.
          Option(
            label = "折线", selected = chartStyle(chartStyleState) == ChartStyle.Line,
            onClick = { setChartStyle(chartStyleState, ChartStyle.Line) }
          )
          BasicText(
            text = " | ",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          Option(
            label = "条形图", selected = chartStyle(chartStyleState) == ChartStyle.Bars,
            onClick = { setChartStyle(chartStyleState, ChartStyle.Bars) }
          )
          BasicText(
            text = " | ",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          Option(
            label = "面积", selected = chartStyle(chartStyleState) == ChartStyle.Area,
            onClick = { setChartStyle(chartStyleState, ChartStyle.Area) }
          )
          // The weighted spacer pushes the help button to the right end of the row.
          Spacer(Modifier.weight(1f))
          // The icon size is derived from sp, so it follows the user's font scale like the labels.
          val iconSize = with(LocalDensity.current) { 16.sp.toDp() }
          PlainIconButton(
            onClick = { setHelpShown(showHelpState, true) },
            modifier = Modifier.padding(horizontal = 6.dp),
            size = 18.dp
          ) {
            Icon(
              imageVector = Icons.Outlined.HelpOutline,
              contentDescription = "帮助", modifier = Modifier.size(iconSize),
              tint = AccentColor
            )
          }
        }

        // 第二行：标签 [峰值点 | 峰值频率] 与刻度 [Log | Line]
        Row(
          modifier = Modifier,
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          BasicText(
            text = "标签：",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          Spacer(Modifier.width(6.dp))
          // 峰值点：仅条形图样式下可用，否则置灰不可点。
          val peakPtEnabled = (chartStyle(chartStyleState) == ChartStyle.Bars)
          // When disabled there is no clickable modifier at all, so taps do nothing, and alpha 0.4
          // greys the text out.
          BasicText(
            text = "峰值点",
            modifier = Modifier
              .alpha(if (peakPtEnabled) 1f else 0.4f)
              .then(
                if (peakPtEnabled) Modifier.clickable {
                  setPeakVisible(
                    peakVisibleState,
                    !isPeakVisible(
                      peakVisibleState
                    )
                  )
                } else Modifier
              )
              .padding(horizontal = 2.dp, vertical = 2.dp),
            style = TextStyle(
              color = if (peakPtEnabled && isPeakVisible(peakVisibleState)) AccentColor else TextSecondary,
              fontSize = 12.sp
            )
          )
          BasicText(
            text = " | ",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          // Unlike the peak-dot option, this toggle works in every chart style.
          BasicText(
            text = "峰值频率",
            modifier = Modifier
              .clickable {
                setPeakFreqVisible(
                  peakFreqVisibleState,
                  !isPeakFreqVisible(peakFreqVisibleState)
                )
              }
              .padding(horizontal = 2.dp, vertical = 2.dp),
            style = TextStyle(
              color = if (isPeakFreqVisible(peakFreqVisibleState)) AccentColor else TextSecondary,
              fontSize = 12.sp
            )
          )
          Spacer(Modifier.weight(1f))
          // The highlight uses isLogScale, which the parent derives from the same scale state, so
          // it updates on the next recomposition after a tap.
          BasicText(
            text = "Log",
            modifier = Modifier
              .clickable { setScale(scaleState, SpectrumScale.Log) }
              .padding(horizontal = 2.dp, vertical = 2.dp),
            style = TextStyle(
              color = if (isLogScale) AccentColor else TextSecondary,
              fontSize = 12.sp
            )
          )
          BasicText(
            text = " | ",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          BasicText(
            text = "Line",
            modifier = Modifier
              .clickable { setScale(scaleState, SpectrumScale.Line) }
              .padding(horizontal = 2.dp, vertical = 2.dp),
            style = TextStyle(
              color = if (!isLogScale) AccentColor else TextSecondary,
              fontSize = 12.sp
            )
          )
        }
        // 第三行：FFT 精度（可横向滚动）
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          BasicText(
            text = "FFT精度：",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          Spacer(Modifier.width(6.dp))
          // The six FFT sizes scroll sideways in their own row so they fit narrow screens without
          // wrapping.
          val rowSa = rememberScrollState()
          Row(
            modifier = Modifier
              .weight(1f)
              .horizontalScroll(rowSa),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
          ) {
            tags.forEachIndexed { idx, t ->
              BasicText(
                text = "$t",
                modifier = Modifier
                  .clickable { selectOption(t, tagState) }
                  .padding(horizontal = 2.dp, vertical = 2.dp),
                style = TextStyle(
                  color = if (selectedTag(
                      tagState
                    ) == t
                  ) AccentColor else TextSecondary, fontSize = 12.sp
                ),
                softWrap = false,
                maxLines = 1
              )
              // A separator follows every size except the last.
              if (idx != tags.lastIndex) {
                BasicText(
                  text = " | ",
                  style = TextStyle(color = TextSecondary, fontSize = 12.sp),
                  softWrap = false,
                  maxLines = 1
                )
              }
            }
          }
        }
        // 第四行：底噪
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          BasicText(
            text = "底噪：",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          Spacer(Modifier.width(8.dp))
          // 当前底噪（dBFS）
          BasicText(
            text = String.format(Locale.US, "%.0f dBFS", noiseFloorDbfs(noiseFloorState)),
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          Spacer(Modifier.width(8.dp))
          // 两个微调按钮：底噪 <= -90 时 −3dB 置灰不可点，>= 0 时 +3dB 置灰不可点。
          val canLower = noiseFloorDbfs(noiseFloorState) > -90f
          val canRaise = noiseFloorDbfs(noiseFloorState) < 0f

          // -3
          BasicText(
            text = "−3dB",
            modifier = Modifier
              .alpha(if (canLower) 1f else 0.4f)
              .then(
                if (canLower) Modifier.clickable {
                  // Taps are only wired while the floor is above -90 dBFS; at the limit the button
                  // is greyed and has no click handler.
                  nudge(
                    noiseFloorState,
                    -3f
                  )
                } else Modifier
              )
              .padding(horizontal = 4.dp, vertical = 2.dp),
            style = TextStyle(color = if (canLower) AccentColor else TextSecondary, fontSize = 12.sp)
          )
          // +3
          BasicText(
            text = "+3dB",
            modifier = Modifier
              .alpha(if (canRaise) 1f else 0.4f)
              .then(
                if (canRaise) Modifier.clickable {
                  // Taps are only wired while the floor is below 0 dBFS.
                  nudge(
                    noiseFloorState,
                    3f
                  )
                } else Modifier
              )
              .padding(horizontal = 4.dp, vertical = 2.dp),
            style = TextStyle(color = if (canRaise) AccentColor else TextSecondary, fontSize = 12.sp)
          )
        }
      }
    }

    // 图表区：占满剩余高度
    Box(
      modifier = Modifier
        .weight(1f, fill = true)
        .fillMaxWidth(),
      contentAlignment = Alignment.TopStart,
    ) {
      // 静态背景层放在独立的 graphicsLayer 中，与逐帧绘制的频谱层分开。
      SpectrumStaticOverlay(
        Modifier.matchParentSize().graphicsLayer(),
        isLogScale, overlayLevel(overlayLevelState), now0, noiseFloorDb
      )
      // Drawn above the static overlay in the same box, so both share the chart size.
      Canvas(
        modifier = Modifier
          .matchParentSize()
          .onSizeChanged { sz ->
            // 按宽度等分，记录每个 bin 中心的 x 坐标
            val wpx = sz.width.toFloat()
            // A zero width is skipped so the stored x positions are not all collapsed to 0.
            if (wpx <= 0f) return@onSizeChanged
            // Bins split the width into equal slots with x at each slot centre; at 1024 px the
            // step is 2, so bin 0 sits at x=1 and bin 511 at x=1023. Only the x slots are written,
            // and the y slots at j+1, j+3 and i*2+1 are not touched here.
            val step = wpx / binCount
            for (i in 0 until binCount) {
              val x = (i + 0.5f) * step
              freqs[i] = x
              val j = i * 4
              freqLinePoints[j + 0] = x
              freqLinePoints[j + 2] = x
              vDisplayed[i * 2] = x
            }
          }) {
        drawSpectrum(
          markerStart, markerLevelDb, now0, markerOffsetDb, noiseFloorDb, specMax, effPxPerHz,
          frozenMag, isLogScale, dmAmp, areaPoly, ny, hsDm, markerVersionState,
          drawStateA, drawStateB, drawStateC, drawStateD, chartStyleState, freqLinePoints,
          noiseClampedAmpA0, vDisplayed, inputDmScratch, peakVisibleState, noiseDmAmp, path,
          noiseFloorLine, secP0, drawStateE, peakFreqVisibleState, drawStateF, drawStateG,
          drawStateH, overlayLevelState, dm, niPx
        )
      }
    }

    // 底部信息栏
    if (footer != null) {
      // Passes the Paint objects themselves; the overlay sets their color and size each draw.
      SpectrumFooterOverlay(
        Modifier
          .fillMaxWidth()
          .height(footerHeight),
        footer, now0, footerStateA.value, footerStateB.value
      )
    }
  }
}

/**
 * Draws the frequency tick labels in a strip at the bottom of the chart, on a log or linear axis
 * from 20 Hz up to the lower of 20 kHz and half of windowHz, which is the sample rate. It has its
 * own graphics layer, so it redraws only when its inputs change.
 */
@Composable
private fun SpectrumStaticOverlay(
    modifier: Modifier,
    logScale: Boolean,
    windowHz: Float,
    footerColor: Color,
    footerFontSizePx: Float
) {
    val maxHz = 20_000f
    val minHz = 20f

    val linearTicks = remember { floatArrayOf(1000f, 2000f, 3500f, 5000f, 7500f, 10000f, 12500f, 15000f, 17000f, 19000f) }
    val logTicks = remember { floatArrayOf(25f, 50f, 100f, 200f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f) }

    // Keep the label paint remembered so it can be reused inside Canvas without per-frame allocation.
    val labelPaint = remember { mutableStateOf(Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }) }

    // One StringBuilder is reused for every tick label.
    val labelSb = remember { mutableStateOf(StringBuilder(12)) }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        if (w <= 0f || h <= 0f) return@Canvas

        // At 48 or 44.1 kHz the top is 20000 Hz; at 32 kHz it is 16000, so the linear ticks 17000
        // and 19000 are skipped.
        val effectiveMaxHz = kotlin.math.min(maxHz, windowHz / 2f).coerceAtLeast(1f)
        val effectiveMinHz = kotlin.math.max(1f, kotlin.math.max(minHz, minHz)).coerceAtMost(effectiveMaxHz * 0.9f)

        // The strip height is the larger of 1.3 times the label font size and 14 dp; the labels
        // are drawn at footerFontSizePx, and the clip below confines drawing to this strip.
        val fontSizePx = max(footerFontSizePx * 1.3f, 14.dp.toPx())
        val labelTop = (h - fontSizePx).coerceAtLeast(0f)
        val labelFooterTop = labelTop
        val labelBottom = h - 2.dp.toPx()
        labelPaint.value.apply {
            color = footerColor.toArgb()
            textSize = footerFontSizePx
            textAlign = Paint.Align.CENTER
        }

        // Draws a tick label centred at x on the label baseline, e.g. "500", "2k", "3.5k".
        fun drawTickLabel(x: Float, hz: Float) {
            labelSb.value.setLength(0)
            if (hz >= 1000f) {
                val kVal = hz / 1000f
                val kInt = kVal.toInt()
                if (kVal == kInt.toFloat()) {
                    labelSb.value.append(kInt).append('k')
                } else {
                    // Non-integral kilohertz values are rounded to tenths; 3500 gives 35 tenths,
                    // so "3.5k", 12500 gives "12.5k", and 2000 takes the integer branch, so "2k".
                    val kTenths = (round(kVal * 10f) / 10f * 10f).toInt()
                    labelSb.value.append(kTenths / 10).append('.')
                        .append(abs(kTenths % 10)).append('k')
                }
            } else {
                labelSb.value.append(hz.toInt())
            }
            val s = labelSb.value.toString()
            drawContext.canvas.nativeCanvas.drawText(s, x, labelBottom, labelPaint.value)
        }

        clipRect(0f, labelFooterTop, w, h, ClipOp.Intersect) {
            // Labels whose centre falls within 8 dp of either edge are skipped so they are not cut
            // off.
            val labelPx = 8.dp.toPx()

            if (logScale) {
                val ratio = effectiveMaxHz / effectiveMinHz
                val logRange = if (ratio.isFinite() && ratio > 1f) ln(ratio) else 0f
                val invLogRange = if (logRange > 0f) 1f / logRange else 0f
                if (invLogRange > 0f) {
                    for (tick in logTicks) {
                        if (tick > effectiveMaxHz) continue
                        if (tick < effectiveMinHz || tick > effectiveMaxHz) continue
                        // Position is ln(f/fmin)/ln(fmax/fmin); from 20 Hz to 20 kHz, 100 Hz lands
                        // at 0.233 of the width and 1 kHz at 0.566.
                        val norm = (ln(tick / effectiveMinHz) * invLogRange).coerceIn(0f, 1f)
                        val x = norm * w
                        if (x < labelPx || x > w - labelPx) continue
                        drawTickLabel(x, tick)
                    }
                    val fBoundary = effectiveMaxHz
                    if (fBoundary in effectiveMinHz..effectiveMaxHz) {
                        val norm = (ln(ratio) * invLogRange).coerceIn(0f, 1f)
                        val x = norm * w
                        if (x >= labelPx && x <= w - labelPx) {
                            drawTickLabel(x, fBoundary)
                        }
                    }
                }
            } else {
                val span = effectiveMaxHz - effectiveMinHz
                if (span > 0f) {
                    for (tick in linearTicks) {
                        if (tick > effectiveMaxHz) continue
                        // Linear position is (f - fmin)/span; from 20 Hz to 20 kHz, 1000 Hz lands
                        // at 980/19980 ≈ 0.049 of the width.
                        val norm = ((tick - effectiveMinHz) / span).coerceIn(0f, 1f)
                        val x = norm * w
                        if (x < labelPx || x > w - labelPx) continue
                        drawTickLabel(x, tick)
                    }
                    val norm = 1f
                    val x = norm * w
                    if (x >= labelPx && x <= w - labelPx) {
                        drawTickLabel(x, effectiveMaxHz)
                    }
                }
            }
        }
    }
}

/**
 * Draws the four footer texts on one centred line separated by middle dots, shrinking the whole
 * line uniformly when it is wider than the canvas.
 */
@Composable
private fun SpectrumFooterOverlay(
    modifier: Modifier,
    cache: FooterTextCache,
    footerColor: Color,
    footerPaint: Paint,
    labelPaint: Paint
) {
    // Screens whose smallest width is at least 600 dp use 14 sp, others 13 sp.
    val footerFontSize = if (LocalConfiguration.current.smallestScreenWidthDp >= 600) 14.sp else 13.sp
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        if (w <= 0f || h <= 0f) return@Canvas

        // The font never exceeds 70% of the footer height, so short footers still fit the text.
        val footerFontSizePx = min(footerFontSize.toPx(), h * 0.70f)
        footerPaint.apply {
            color = footerColor.toArgb()
            textSize = footerFontSizePx
            textAlign = Paint.Align.LEFT
        }
        labelPaint.apply {
            color = footerColor.toArgb()
            textSize = footerFontSizePx
            textAlign = Paint.Align.CENTER
        }
        val sepWidth = labelPaint.measureText("·")
        // Each dot gets half a space of gap on both sides.
        val sepGap = footerPaint.measureText(" ") / 2f

        val freqStr = cache.freqStr
        val a4Str = cache.a4Str
        val transpStr = cache.transpStr
        val temperamentStr = cache.temperamentStr
        val freqWidth = footerPaint.measureText(freqStr)
        val a4Width = footerPaint.measureText(a4Str)
        val transpWidth = footerPaint.measureText(transpStr)
        val temperamentWidth = footerPaint.measureText(temperamentStr)
        // Example: text widths 200, 120, 90 and 110 px, with a 8 px dot and 5 px gaps, give 520 +
        // 3 × 18 = 574 px; on a 500 px canvas autoScale is 500/574 ≈ 0.871.
        val contentWidth = freqWidth + a4Width + transpWidth + temperamentWidth +
            3f * (2f * sepGap + sepWidth)
        if (contentWidth <= 0f) return@Canvas
        val autoScale = min(1f, w / contentWidth)

        val fontMetrics = footerPaint.fontMetrics
        // ascent is negative, so this puts the midpoint between ascent and descent at the vertical
        // centre of the footer.
        val baseY = h * 0.5f - (fontMetrics.ascent + fontMetrics.descent) * 0.5f

        val native = drawContext.canvas.nativeCanvas
        if (autoScale < 1f) {
            native.save()
            // Scaling about the horizontal centre and the baseline shrinks the centred line in
            // place, so the unscaled x positions below remain valid.
            native.scale(autoScale, autoScale, w * 0.5f, baseY)
        }

        var x = w * 0.5f - contentWidth * 0.5f
        // Floors to a whole pixel and adds half a pixel, so every segment starts at the same
        // sub-pixel offset.
        fun snapToPixel(v: Float) = floor(v).toFloat() + 0.5f
        fun drawSegment(text: String, width: Float) {
            native.drawText(text, snapToPixel(x), baseY, footerPaint)
            x += width
        }
        fun drawSeparator(text: String) {
            x += sepGap
            native.drawText(text, snapToPixel(x + sepWidth * 0.5f), baseY, labelPaint)
            x += sepWidth + sepGap
        }

        drawSegment(freqStr, freqWidth)
        drawSeparator("·")
        drawSegment(a4Str, a4Width)
        drawSeparator("·")
        drawSegment(transpStr, transpWidth)
        drawSeparator("·")
        drawSegment(temperamentStr, temperamentWidth)

        if (autoScale < 1f) {
            native.restore()
        }
    }
}

/**
 * Help text in an alert dialog whose body scrolls once it reaches 60% of the screen height, kept
 * between 240 and 420 dp.
 */
@Composable
private fun SpectrumHelpDialog(
    scroll: ScrollState,
    onDismiss: () -> Unit
) {
    val cfg = LocalConfiguration.current
    val maxBodyHeight = (cfg.screenHeightDp.dp * 0.60f).coerceIn(240.dp, 420.dp)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
        title = { Text("频谱图选项说明") },
        text = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxBodyHeight)
                    .verticalScroll(scroll)
            ) {
                Text(
                    text =
                        "样式：仅影响展示风格；条形图有峰值点，折线/面积便于看整体趋势。\n" +
                                "标签&坐标：开关“峰值点/峰值频率”；坐标 Log 接近听感、Line 等距便于技术观察。\n" +
                                "FFT 精度（选型建议）：\n" +
                                "1024–2048：更流畅、低延迟、低功耗（老机/日常）。\n" +
                                "4096（推荐默认）：清晰度与响应速度平衡。\n" +
                                "8192/16384：更细致看谐波/稳态，功耗与延迟上升。"
                )
            }
        }
    )
}

/**
 * Release scales with the window length relative to 4096 samples, with the sample rate cancelling:
 * 4096 gives 0.10, 8192 gives 0.20, 1024 gives 0.025, and 512 gives 0.0125, clamped to 0.02.
 */
private fun calcReleaseForWindow(fftN: Int, sr: Float = 48000f): Float {
    val winMs  = fftN / sr * 1000f
    val refMs  = 4096f / sr * 1000f   // 4096 时长（毫秒）
    val refRel = 0.10f                 // 4096 的默认 release
    val rel    = refRel * (winMs / refMs)
    return rel.coerceIn(0.02f, 0.98f)
}

/** 峰值保持的“快起慢落”统一指数平滑（attack） */
private fun calcAttackForWindow(baseAttack: Float, fftN: Int, sr: Float = 48000f): Float {
    // 上面已有 calcReleaseForWindow(fftN, sr)：release ∝ 窗口时长/(4096)
    // 这里把 baseAttack 视作“每参考窗(4096)”的 release，把它等效成“每参考吸收快慢”
    val per4096Decay = (1f - baseAttack.coerceIn(0.001f, 0.999f))   // 衰减率
    // The ratio is fftN/4096, kept within 1/8..8; the per-reference decay is raised to that power.
    // With baseAttack 0.35 the decay is 0.65: 8192 gives 1 - 0.65² = 0.5775, 1024 gives 1 -
    // 0.65^0.25 ≈ 0.102, and 4096 returns 0.35 unchanged.
    val ratio = ((fftN / sr * 1000f) / (4096f / sr * 1000f)).coerceIn(0.125f, 8f) // 当前窗口对参考窗的倍率
    val decayPerWindow = per4096Decay.coerceIn(1e-6f, 1f).pow(ratio)
    val attack = (1f - decayPerWindow)
    return attack.coerceIn(0.02f, 0.98f)
}

/**
 * Tracks the refresh rate of the display holding this view and reports it as one of the canonical
 * rates. A DisplayManager listener on the main looper updates it, and it is called once at
 * registration so a rate that changed before registration is still picked up.
 */
@Composable
private fun rememberScreenRefreshRate(): Int {
    val ctx = LocalContext.current
    val view = LocalView.current
    val dm = remember { ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager }
    var hz by remember { mutableIntStateOf(canonicalRefreshRate(view.display?.refreshRate ?: 60f)) }

    DisposableEffect(view) {
        val displayId = view.display?.displayId ?: Display.DEFAULT_DISPLAY
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(id: Int) {}
            override fun onDisplayRemoved(id: Int) {}
            override fun onDisplayChanged(id: Int) {
                if (id == displayId) {
                    // If the display can no longer be looked up, the current value is kept instead
                    // of dropping to a default.
                    val rate = dm.getDisplay(id)?.refreshRate
                        ?: (dm.getDisplay(displayId)?.refreshRate)
                        ?: hz.toFloat()
                    hz = canonicalRefreshRate(rate)
                }
            }
        }
        dm.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        // initial sync
        listener.onDisplayChanged(displayId)
        onDispose { dm.unregisterDisplayListener(listener) }
    }
    return hz
}

/* =========================
   刷新率规范化：60 / 90 / 120 / 144 / 165
   ========================= */
@Suppress("KotlinConstantConditions")
internal fun canonicalRefreshRate(current: Float): Int {
    // Non-finite rates and rates of 1 Hz or less are treated as 60.
    val r = if (current.isFinite() && current > 1f) current else 60f
    // Each rate snaps to the band it falls in: 59.94 gives 60, 89 gives 90, 119.88 gives 120, 144
    // gives 144, 170 gives 165, and 240 gives 120.
    return when {
        r < 75f  -> 60f
        r < 105f -> 90f
        r < 132f -> 120f
        r < 154f -> 144f
        r < 180f -> 165f
        else     -> 120f // 超出已知档位时回落到 120
    }.roundToInt().coerceAtLeast(1)
}

/* =========================
   轴映射与采样
   ========================= */

internal fun hzToFracOnAxis(hz: Float, fs: Float, isLog: Boolean, fminUi: Float, lowCutUi: Float): Float {
    // Uses the same axis bounds as axisParams and SpectrumStaticOverlay, so a fraction returned
    // here lines up with the tick labels; frequencies outside the axis clamp to 0 or 1.
    val fMax = min(20000f, fs / 2f).coerceAtLeast(1f)
    val fMin = max(1f, max(fminUi, lowCutUi)).coerceAtMost(fMax * 0.9f)
    val f = hz.coerceIn(fMin, fMax)
    return if (isLog) {
        val range = (fMax / fMin).let { r -> if (r > 1f) ln(r) else 0f }
        // At 48 kHz with a 20 Hz bottom, 440 Hz gives ln(22)/ln(1000) ≈ 0.447 on the log axis and
        // (440 - 20)/19980 ≈ 0.021 on the linear one.
        if (range <= 0f) 0f else (ln((f / fMin).toDouble()).toFloat() / range).coerceIn(0f, 1f)
    } else {
        ((f - fMin) / (fMax - fMin)).coerceIn(0f, 1f)
    }
}

/**
 * Reads a line array at a fractional index by linear interpolation between the neighbouring
 * entries. The index is clamped to the array, and an empty array gives 0.
 */
internal fun sampleLineAt(line: FloatArray, j: Float): Float {
    if (line.isEmpty()) return 0f
    val last = line.size - 1
    val x = j.coerceIn(0f, last.toFloat())
    val i0 = floor(x).toInt()
    val i1 = min(i0 + 1, last)
    val t = x - i0
    // Example: line [0, 1, 0.5] at j = 1.25 gives 1 × 0.75 + 0.5 × 0.25 = 0.875; j = 5 clamps to
    // index 2 and returns 0.5.
    return line[i0] * (1f - t) + line[i1] * t
}

/** Footer texts of the spectrum chart (frequency, A4, transpose, temperament), rebuilt only when they change. */
data class FooterTextCache(val freqStr: String, val a4Str: String, val transpStr: String, val temperamentStr: String)

// Read/write helpers of the control bar states.
private fun chartStyle(s: MutableState<ChartStyle>) = s.value
private fun setChartStyle(s: MutableState<ChartStyle>, v: ChartStyle) { s.value = v }
private fun setHelpShown(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun isPeakVisible(s: MutableState<Boolean>) = s.value
private fun setPeakVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun isPeakFreqVisible(s: MutableState<Boolean>) = s.value
private fun setPeakFreqVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setScale(s: MutableState<SpectrumScale>, v: SpectrumScale) { s.value = v }
private fun selectedTag(s: MutableState<Int>) = s.value
private fun noiseFloorDbfs(s: MutableState<Float>) = s.value
private fun overlayLevel(s: MutableState<Float>) = s.value
