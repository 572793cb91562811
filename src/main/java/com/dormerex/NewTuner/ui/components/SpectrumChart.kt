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

private const val FIXED_SPECTRUM_BIN_COUNT = 512
private const val PEAK_META_READ_INTERVAL_MS = 200L
private const val SPECTRUM_AXIS_FMIN_HZ = 20f
private const val SPECTRUM_LABEL_MIN_HZ = 20f

private fun ln(x: Float): Float = kotlin.math.ln(x)

/** Rounds [x] (clamped to [min]..[max]) to the nearest power of two, preferring the lower one on ties. */
fun toPow2Clamped(x: Int, min: Int = 512, max: Int = 16384): Int {
    val clamped = x.coerceIn(min, max)
    var upper = 1
    while (upper < clamped) upper = upper shl 1
    val lower = upper shr 1
    // Take the lower power only if it is still within min and the value is no closer to the upper
    // one. 3000 sits between 2048 and 4096 (952 vs 1096) and gives 2048. 3072 is a tie and gives
    // 2048. An exact power of two has upper == clamped and is returned unchanged.
    return if (lower >= min && clamped - lower <= upper - clamped) lower else upper
}

/**
 * Any Throwable from the native call, including link errors, is reported as "no reading" instead
 * of ending the frame loop.
 */
private fun getSpectrumPeakMetaSafe(out: FloatArray): Boolean =
    try {
        NativeBridge.getSpectrumPeakMeta(out) != 0
    } catch (_: Throwable) {
        false
    }

private fun formatDominantHzText(hz: Float): String {
    val tenths = round(hz * 10f).toInt()
    // The remainder is made positive so the tenths digit never prints a minus sign. -12.34 gives
    // "-12.3 Hz".
    return "${tenths / 10}.${abs(tenths % 10)} Hz"
}

private fun formatFooterFreqText(hz: Float): String {
    val tenths = round(hz * 10f).toInt()
    val whole = tenths / 10
    val frac = abs(tenths % 10)
    val wholeText = whole.toString()
    // The whole part is zero-padded to four digits. Together with the monospace, tabular-figure
    // footer paint this keeps the text width constant: 82.41 gives "0082.4Hz".
    val pad = max(0, 4 - wholeText.length)
    val zeros = CharArray(pad) { '0' }
    return "\u9891\u7387\uff1a" + zeros.concatToString() + wholeText + "." + frac + "Hz"
}

/**
 * Only finite positive frequencies whose rounded whole part fits four digits are accepted. 9999.96
 * rounds to 10000.0 and is rejected.
 */
private fun isFooterFreqLegal(hz: Float): Boolean {
    if (hz.isFinite() && hz > 0f) {
        val whole = round(hz * 10f).toInt() / 10
        if (whole in 0 until 10000) return true
    }
    return false
}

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
    // The requested count is kept only for the log below. Every buffer and native call uses the
    // fixed count.
    val binCountRequested = binCount
    // The chart always runs with a fixed number of bins.
    @Suppress("NAME_SHADOWING")
    val binCount = FIXED_SPECTRUM_BIN_COUNT
    val useLerp = true

    val context = LocalContext.current

    LaunchedEffect(Unit) {
        if (binCountRequested != binCount) {
            AppLog.info("SpectrumChart/Init", AppLog.Opts(onceKey = "binCount-force-512")) {
                "binCount requested=$binCountRequested, forced to $binCount"
            }
        }
    }

    val bravuraTf by produceState<Typeface?>(initialValue = null, context) {
        value = withContext(Dispatchers.IO) {
            runCatching { Typeface.createFromAsset(context.assets, "fonts/Bravura.otf") }.getOrNull()
        }
    }

    val accent = accentColor
    val textSec = textSecondary
    val bg = MaterialTheme.colorScheme.background
    val isDarkBg = remember(bg) { bg.luminance() < 0.5f }
    val accentSoft = accent.copy(alpha = if (isDarkBg) 0.22f else 0.12f)

    val density = LocalDensity.current
    val sp10Px = with(density) { 10.sp.toPx() }
    val sp12Px = with(density) { 12.sp.toPx() }
    val dp1Px = with(density) { 1.dp.toPx() }
    val dp2Px = with(density) { 2.dp.toPx() }
    val dp4Px = with(density) { 4.dp.toPx() }
    val dp6Px = with(density) { 6.dp.toPx() }
    val dp8Px = with(density) { 8.dp.toPx() }
    val dp14Px = with(density) { 14.dp.toPx() }
    val dp20Px = with(density) { 20.dp.toPx() }

    // The paints are remembered so drawing allocates nothing per frame.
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
    // One segment per neighboring pair of bins: (512 - 1) * 4 = 2044 floats.
    val lineSegs = remember { FloatArray((binCount - 1).coerceAtLeast(0) * 4) }
    val linePaint by remember {
        mutableStateOf(Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        })
    }

    val screenHz = rememberScreenRefreshRate()
    // The buffer is created once with the first refresh rate. Later rate changes go through
    // updateFpsSafe.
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
    var isResumed by remember { mutableStateOf(false) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> isResumed = true
                Lifecycle.Event.ON_PAUSE -> isResumed = false
                else -> Unit
            }
        }
        // The flag is seeded from the current state so a composition that is already resumed
        // starts its loops without waiting for an event.
        isResumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    var scale by rememberSaveable("spectrum_scale_mode") { mutableStateOf(initialScale) }
    val fftOptions = remember { listOf(512, 1024, 2048, 4096, 8192, 16384) }
    var fftN by rememberSaveable("spectrum_fft_n") { mutableStateOf(4096) }
    var chartStyle by rememberSaveable("spectrum_chart_style_state") { mutableStateOf(initialStyle) }
    var peakDotsEnabled by rememberSaveable("spectrum_label_peak_dots") { mutableStateOf(true) }
    var freqLabelEnabled by rememberSaveable("spectrum_label_freq") { mutableStateOf(initialFreqLabelEnabled) }
    // Persistence is gated on this flag so the defaults cannot overwrite stored preferences before
    // the DataStore read has finished.
    var restored by remember { mutableStateOf(false) }
    var floorDbState by rememberSaveable("spectrum_floor_db_dynamic") { mutableStateOf(dbFloor) }

    LaunchedEffect(Unit) {
        val prefs = context.appDataStore.data.first()
        prefs[PrefKeys.SPECTRUM_SCALE_MODE]?.let { v ->
            scale = if (v.equals("LOG", ignoreCase = true)) SpectrumScale.Log else SpectrumScale.Line
        }
        // Stored sizes outside the offered options are ignored.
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
        // distinctUntilChanged skips identical snapshots. debounce(300) turns a burst of changes
        // into one DataStore write of the final values.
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

    val mags = remember { FloatArray(binCount) { 0.01f } }
    val lineView = remember { FloatArray(binCount) { 0.01f } }
    val peak = remember { FloatArray(binCount) }
    val peakVel = remember { FloatArray(binCount) { 0f } }
    val peakHoldFrames = remember { IntArray(binCount) { 0 } }
    val barPts = remember { FloatArray(binCount * 4) }
    val pointPts = remember { FloatArray(binCount * 2) }
    val binXs = remember { FloatArray(binCount) }

    var frameToken by remember { mutableIntStateOf(0) }
    var dominantHz by remember { mutableStateOf(0f) }
    var dominantVisibleUntilMs by remember { mutableStateOf(0L) }
    var dominantLabelText by remember { mutableStateOf("") }

    fun clearDominant() {
        dominantHz = 0f
        dominantLabelText = ""
        dominantVisibleUntilMs = 0L
    }

    fun bumpFrameToken() {
        frameToken++
    }

    var showHelp by rememberSaveable { mutableStateOf(false) }
    val helpScroll = rememberSaveable(saver = ScrollState.Saver) { ScrollState(0) }

    var footerFreqStable by rememberSaveable("spectrum_footer_freq_stable") { mutableStateOf(-1f) }
    var lastFooterFreqUpdateMs by remember { mutableStateOf(0L) }
    var cachedFs by remember { mutableStateOf(48000f) }

    LaunchedEffect(isResumed) {
        while (isResumed) {
            // The rate is polled once per second while resumed, with 48 kHz used when the native
            // call fails.
            cachedFs = runCatching { NativeBridge.getSampleRateHz() }.getOrDefault(48000f)
            delay(1000L)
        }
    }

    val dynamicAttack = remember(fftN, cachedFs, attack) {
        calcAttackForWindow(attack, fftN, cachedFs.coerceAtLeast(1f))
    }
    val dynamicRelease = remember(fftN, cachedFs) {
        calcReleaseForWindow(fftN, cachedFs.coerceAtLeast(1f))
    }

    var lastAppliedFftN by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(fftN, restored, isResumed) {
        if (restored && isResumed) {
            val n = toPow2Clamped(fftN)
            // Writing back the clamped size re-runs this effect once, and then n equals fftN.
            if (fftN != n) {
                AppLog.debug(TAG_R, AppLog.Opts(onceKey = "fftN-clamp-$fftN-$n")) { "fftN=$fftN clamped -> $n" }
                fftN = n
            }
            if (lastAppliedFftN != n) {
                // This is recorded before the native call, so a failed setFftSize is not retried
                // until the size changes.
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

    fun querySampleRateHz(): Float = runCatching { NativeBridge.getSampleRateHz() }.getOrDefault(48000f)

    LaunchedEffect(useDbScale, sampleRateHz) {
        runCatching {
            NativeBridge.setSpectrumDbfs(true)
            // The rate is kept at 1 Hz or more before it is passed to native code.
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
        withFrameNanos { }
        withContext(Dispatchers.Default) {
            AppLog.debug(TAG_R) { "floorDb=$floorDbState" }
        }
    }

    var lastAppliedBarCount by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(binCount, isResumed) {
        if (!isResumed) return@LaunchedEffect
        if (lastAppliedBarCount != binCount) {
            runCatching { NativeBridge.setSpectrumBarCount(binCount) }
                .onSuccess {
                    AppLog.debug(TAG_R, AppLog.Opts(onceKey = "barCount-$binCount")) { "barCount=$binCount" }
                }
                .onFailure { e -> AppLog.warn(TAG_R) { "setSpectrumBarCount failed: ${e.message}" } }
            // This is recorded even when the native call failed, so a failure is not retried for
            // the same count.
            lastAppliedBarCount = binCount
        }
    }

    var lastAppliedScale by remember { mutableStateOf<SpectrumScale?>(null) }
    var lastAppliedEma by remember { mutableStateOf<Pair<Float, Float>?>(null) }
    LaunchedEffect(scale, dynamicAttack, dynamicRelease, isResumed) {
        if (!isResumed) return@LaunchedEffect
        // The native scale mode is 1 for log and 0 for linear.
        val scaleMode = if (isLogScale) 1 else 0
        if (lastAppliedScale != scale) {
            runCatching { NativeBridge.setSpectrumBarScale(scaleMode) }
                .onSuccess {
                    AppLog.debug(TAG_R, AppLog.Opts(onceKey = "barScale-$scaleMode")) { "barScale mode=$scaleMode" }
                }
                .onFailure { e -> AppLog.warn(TAG_R) { "setSpectrumBarScale failed: ${e.message}" } }
            lastAppliedScale = scale
        }
        // Pairs compare by value, so the EMA is only resent when either coefficient changes.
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
        // A frequency that arrives within 200 ms of the last accepted one is dropped, not
        // deferred. It is only retried when freqHz changes again.
        if (now - lastFooterFreqUpdateMs >= FOOTER_FREQ_MIN_INTERVAL_MS) {
            lastFooterFreqUpdateMs = now
            footerFreqStable = hz
        }
    }

    val footerCache = remember(
        footerFreqStable,
        footerInfo?.a4Hz,
        footerInfo?.transposeLabel,
        footerInfo?.centsModeLabel
    ) {
        // The frequency falls back from the throttled value to the live value to a placeholder.
        // The placeholder has the same padded width as a real reading.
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
        // Line and Area start smoothing from the current magnitudes. Bars reset peaks to the
        // current levels and clear velocity and hold, so dots do not fall from stale heights.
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

    data class AxisParams(val fmin: Float, val fmax: Float, val denomLin: Float, val invLnSpan: Float)

    val axisParams = remember(cachedFs, isLogScale) {
        /**
         * fmax is capped at Nyquist. At 48 kHz it is 20000 Hz with fmin 20, so the log span is
         * ln(1000) and invLnSpan is about 0.1448. fmin is kept at or below 0.9 * fmax so the span
         * stays positive at low sample rates.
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
        // The read rate is the smallest of nativeReadHz, the screen rate and 60, clamped to
        // 15..60. For nativeReadHz 120 on a 90 Hz screen it is 60, which gives a 16 ms delay.
        val readHz = min(nativeReadHz, min(screenHz, 60)).coerceIn(15, 60)
        val readDelayMs = (1000f / readHz).toLong().coerceAtLeast(10L)
        AppLog.info(TAG_R, AppLog.Opts(onceKey = "render-loop-start-v2")) {
            "render loop(v2) start: bins=$binCount readHz=$readHz readDelayMs=$readDelayMs (bg thread)"
        }
        // These buffers are allocated once per launch and reused by every read.
        val raw = ByteArray(binCount)
        val levels = FloatArray(binCount)
        val dbValues = FloatArray(binCount)
        // The floor is captured once per launch, so this effect is keyed on floorDbState and
        // restarts to pick up a new floor.
        val floorDb = floorDbState
        withContext(Dispatchers.Default) {
            while (isActive) {
                // A frame is only pushed when the native side reports data, so the lerp buffer
                // keeps its last frame otherwise.
                if (NativeBridge.getSpectrumBars(raw) > 0) {
                    for (k in 0 until binCount) {
                        // Each raw byte is read as unsigned 0..255 and mapped linearly onto
                        // floorDb..0 dB: 255 gives 0 dB, 0 gives floorDb. With floorDb = -90, raw
                        // 128 gives -44.8 dB, and the next line turns that into level 0.502. A
                        // non-negative floor would divide by zero or flip the scale, so levels are
                        // forced to 0 in that case.
                        dbValues[k] = floorDb * (1f - (raw[k].toInt() and 0xFF) / 255f)
                        levels[k] = if (floorDb < 0f) ((dbValues[k] - floorDb) / -floorDb).coerceIn(0f, 1f) else 0f
                    }
                    lerp.push(levels)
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
        // A non-positive fps means "match the screen". The upper bound is kept at 15 or more so
        // the range stays valid on displays reporting below 15 Hz. fps 60 on a 120 Hz screen gives
        // capFps 60 and frameNs 16_666_666.
        val capFps = (if (fps <= 0) screenHz else min(fps, screenHz)).coerceIn(15, screenHz.coerceAtLeast(15))
        val frameNs = (1_000_000_000L / capFps).coerceAtLeast(1L)
        AppLog.info(TAG_R, AppLog.Opts(onceKey = "ui-frame-start-v2")) {
            "UI frame loop(v2) start: capFps=$capFps screenHz=$screenHz bins=$binCount style=$chartStyle"
        }
        val peakMeta = FloatArray(3)
        var lastMetaReadMs = 0L
        var lastFrameNs = 0L
        while (isActive && isResumed && useLerp) {
            withFrameNanos { now ->
                if (lastFrameNs != 0L && now - lastFrameNs < frameNs) return@withFrameNanos
                val dtNs = if (lastFrameNs == 0L) frameNs else now - lastFrameNs
                lastFrameNs = now
                val dtSec = dtNs / 1e9
                // dtMs is at least 1 ms so the hold conversion below never divides by zero.
                val dtMs = (dtNs / 1e6).toFloat().coerceAtLeast(1f)
                lerp.currentInto(mags)
                val isLine = chartStyle != ChartStyle.Bars
                val doPeaks = chartStyle == ChartStyle.Bars && peakDotsEnabled
                if (isLine) {
                    for (i in 0 until binCount) {
                        val prev = mags[if (i > 0) i - 1 else 0]
                        val cur = mags[i]
                        val next = mags[if (i + 1 < binCount) i + 1 else binCount - 1]
                        // A 1-2-1 smoothing kernel with edge bins reusing themselves as the
                        // missing neighbor. For example, 0.2, 0.6, 0.2 gives 0.4 in the middle.
                        lineView[i] = (prev + cur * 2f + next) * 0.25f
                    }
                }
                if (doPeaks) {
                    // The hold is converted from ms to frames at the current frame time: 80 ms at
                    // 16.7 ms per frame gives 4 frames.
                    val holdFrames = (peakHoldMs / dtMs).toInt().coerceAtLeast(0)
                    val dt = dtSec.toFloat()
                    for (i in 0 until binCount) {
                        val v = mags[i].coerceIn(0f, 1f)
                        if (v >= peak[i]) {
                            peak[i] = v
                            peakVel[i] = 0f
                            peakHoldFrames[i] = holdFrames
                        } else {
                            val hold = peakHoldFrames[i]
                            if (hold > 0) {
                                peakHoldFrames[i] = hold - 1
                            } else {
                                // After the hold, the peak falls with growing speed (gravity times
                                // dt each frame). It never drops below the current magnitude, and
                                // it stays in 0..1.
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
                            // A label that is already visible only needs keepSnrDb to stay. With
                            // the defaults 12 and 3, a new label needs 12 dB SNR and a shown one
                            // keeps it down to 9 dB, so it does not flicker near the threshold.
                            val snrOk = if (visible) snrDb >= keepSnrDb else snrDb >= labelMinSnrDb
                            if (hz >= minHzForDetect && snrOk && ampDbfs >= labelMinAmpDbfs) {
                                dominantHz = hz
                                // The hold is at least 250 ms, which is longer than the 200 ms
                                // metadata poll. An accepted label therefore stays up until at
                                // least the next reading.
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
                // Each processed frame bumps the token that the canvas reads, which triggers a
                // redraw.
                bumpFrameToken()
            }
        }
        AppLog.debug(TAG_R, AppLog.Opts(onceKey = "ui-frame-end-v2")) { "UI frame loop(v2) end" }
    }

    BoxWithConstraints(modifier) {
        Canvas(Modifier.fillMaxSize()) {
            // Reading the token makes every published frame redraw the chart.
            @Suppress("UNUSED_VARIABLE")
            val redrawToken = frameToken
            val canvas = drawContext.canvas.nativeCanvas
            val footerH = if (showFooter && footerCache != null) dp20Px else 0f
            val left = dp4Px
            val top = sp12Px + dp6Px
            val right = size.width - dp4Px
            val bottom = size.height - footerH - dp2Px
            val plotW = (right - left).coerceAtLeast(1f)
            val plotH = (bottom - top).coerceAtLeast(1f)
            val step = plotW / binCount
            // Bars sit at the centers of equal slots: with 512 bins, bin i is at left + (i + 0.5)
            // * plotW / 512.
            for (i in 0 until binCount) binXs[i] = left + (i + 0.5f) * step

            strokePaint.color = textSec.copy(alpha = 0.3f).toArgb()
            strokePaint.strokeWidth = dp1Px
            canvas.drawLine(left, bottom, right, bottom, strokePaint)

            if (chartStyle == ChartStyle.Bars) {
                barPaint.color = accent.copy(alpha = fillAlpha).toArgb()
                // A bar is a vertical line whose stroke width is the bar width, never thinner than
                // 1 dp.
                barPaint.strokeWidth = (step * barWidthRatio).coerceAtLeast(dp1Px)
                for (i in 0 until binCount) {
                    val y = bottom - mags[i].coerceIn(0f, 1f) * plotH
                    barPts[i * 4] = binXs[i]
                    barPts[i * 4 + 1] = bottom
                    barPts[i * 4 + 2] = binXs[i]
                    barPts[i * 4 + 3] = y
                }
                canvas.drawLines(barPts, 0, binCount * 4, barPaint)
                if (peakDotsEnabled) {
                    peakDotPaint.color = accent.toArgb()
                    for (i in 0 until binCount) {
                        // Peaks only advance while dots are enabled in Bars style. Switching back
                        // re-seeds them.
                        canvas.drawCircle(binXs[i], bottom - peak[i].coerceIn(0f, 1f) * plotH, dp2Px, peakDotPaint)
                    }
                }
            } else {
                for (i in 0 until binCount) {
                    pointPts[i * 2] = binXs[i]
                    // lineGain is applied before clamping, so gains above 1 flatten the tops at
                    // the plot edge.
                    pointPts[i * 2 + 1] = bottom - (lineView[i] * lineGain).coerceIn(0f, 1f) * plotH
                }
                if (chartStyle == ChartStyle.Area) {
                    barPaint.color = accentSoft.toArgb()
                    barPaint.strokeWidth = step.coerceAtLeast(dp1Px)
                    for (i in 0 until binCount) {
                        barPts[i * 4] = binXs[i]
                        barPts[i * 4 + 1] = bottom
                        barPts[i * 4 + 2] = binXs[i]
                        // Area fills from the baseline up to the smoothed line point of each bin.
                        barPts[i * 4 + 3] = pointPts[i * 2 + 1]
                    }
                    canvas.drawLines(barPts, 0, binCount * 4, barPaint)
                }
                for (i in 0 until binCount - 1) {
                    lineSegs[i * 4] = pointPts[i * 2]
                    lineSegs[i * 4 + 1] = pointPts[i * 2 + 1]
                    lineSegs[i * 4 + 2] = pointPts[i * 2 + 2]
                    lineSegs[i * 4 + 3] = pointPts[i * 2 + 3]
                }
                linePaint.color = accent.toArgb()
                linePaint.strokeWidth = dp2Px
                canvas.drawLines(lineSegs, linePaint)
            }

            if (dominantLabelText.isNotEmpty()) {
                dominantLabelPaint.textSize = sp12Px
                dominantLabelPaint.color = accent.toArgb()
                // The baseline at sp12Px lies inside the top margin that is reserved above the
                // plot.
                canvas.drawText(dominantLabelText, size.width / 2f, sp12Px, dominantLabelPaint)
            }

            val cache = footerCache
            if (showFooter && cache != null) {
                val (freqText, a4Text, transposeText, temperamentText) = cache
                footerPaint.textSize = sp10Px
                footerPaint.color = textSec.toArgb()
                val y = size.height - dp6Px
                // The footer is split into four equal columns, each text inset by 4 dp.
                val colW = size.width / 4f
                canvas.drawText(freqText, dp4Px, y, footerPaint)
                canvas.drawText(a4Text, colW + dp4Px, y, footerPaint)
                canvas.drawText(transposeText, colW * 2f + dp4Px, y, footerPaint)
                canvas.drawText(temperamentText, colW * 3f + dp4Px, y, footerPaint)
            }
        }
        Text(
            text = "?",
            color = textSec,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .clickable { showHelp = true }
                .padding(8.dp)
        )
    }

    if (showHelp) {
        SpectrumHelpDialog(helpScroll) { showHelp = false }
    }
}
