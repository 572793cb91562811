/*
 * Draws a scrolling spectrogram of the tuner's native spectrum inside a Compose screen, with
 * controls for FFT size, noise floor and log or linear frequency axis. The top-level composable
 * mirrors heatmap preferences from DataStore into local state and writes changes back. While the
 * lifecycle is resumed, it pushes FFT size, sample rate and the dBFS floor to the view model and
 * NativeBridge. SpectrogramCanvas builds colour tables and runs SpectrogramRenderer on a
 * background dispatcher, which turns byte spectra into coloured columns handed to the view model.
 * The draw pass then slices the view model's ring bitmap at its write index, while frame
 * timestamps in shared atomics keep the scroll smooth between columns.
 */
package com.dormerex.NewTuner.ui.components

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.background
import java.nio.IntBuffer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.theme.getAccentColor
import com.dormerex.NewTuner.ui.tuner.TunerViewModel
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.theme.textSecondary
import java.util.Locale
import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import android.graphics.Rect
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.luminance
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import kotlin.math.exp
import kotlin.math.pow
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import androidx.compose.runtime.MutableState
import kotlin.math.ceil
import kotlin.math.floor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Builds the whole heatmap screen: preference, lifecycle and native-configuration effects first,
 * then a Scaffold with the top bar, the footer and HeatmapContent. overlap travels down as columns
 * per second and gain as the colour exponent. The colour floor is not taken from floorDb; it comes
 * from floorDbUi, which starts at -90 dBFS and follows the persisted value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpectrogramHeatmap(
    modifier: Modifier = Modifier,
    vm: TunerViewModel,
    // Number of frequency bins of the heatmap surface
    freqBinsUi: Int = 512,
    // Number of history columns of the heatmap surface
    historyCols: Int = 512,
    overlap: Int = 30,
    floorDb: Float = -90f,
    rangeDb: Float = 0f,
    defaultLogScale: Boolean = true,
    gainDb: Float = 20f,
    // Fallback analysis sample rate when the native side reports none
    sampleRateHz: Float? = null,
    gain: Float = 1f,
    backgroundColor: Color = Color.Transparent,
    accentColor: Color = getAccentColor(),
    info: SpectrumFooterInfo? = null,
) {
    val TAG = "SpectrogramHeatmap"
    val context = LocalContext.current
    // Scope tied to this composable, used for DataStore writes so that a restarted effect does not
    // cancel an edit already in flight.
    val scope = rememberCoroutineScope()

    // Seeded from defaultLogScale, then overwritten by HEATMAP_SCALE_MODE once the preference
    // collector delivers a value.
    val scaleState = remember { mutableStateOf(if (defaultLogScale) SpectrumScale.Log else SpectrumScale.Line) }
    val isLog = remember(scaleState.value) { scaleState.value == SpectrumScale.Log }
    // Only these sizes are accepted from preferences; any other stored value is ignored or
    // replaced by 4096.
    val fftOptions = remember { listOf(512, 1024, 2048, 4096, 8192, 16384) }
    val prefsLoaded = remember { mutableStateOf(false) }
    // Holds 4096 until either the produceState below or the preference collector supplies the
    // stored size.
    val fftState = remember { mutableStateOf(4096) }

    // Initial FFT size from the persisted HEATMAP_FFT_N key (4096 if missing, unknown or unreadable)
    val initialHeatmapFftN by produceState(initialValue = 4096, context) {
        // first() reads a single snapshot of the preferences, so this value is computed once per
        // context, and any exception yields 4096.
        value = try {
            val prefs = context.appDataStore.data.first()
            val stored = prefs[PrefKeys.HEATMAP_FFT_N]?.takeIf { fftOptions.contains(it) } ?: 4096
            toPow2Clamped(stored)
        } catch (e: Throwable) {
            4096
        }
    }

    // Copies the loaded size into fftState when produceState publishes it; the collector below
    // reads the same key, so both paths agree.
    LaunchedEffect(initialHeatmapFftN) {
        fftState.value = initialHeatmapFftN
    }

    // Shared by the native floor setup, the colour range of the canvas (minDb) and the top bar's
    // ±3 dB controls.
    val floorDbUi = remember { mutableStateOf(-90f) }
    // Mirror persisted heatmap preferences into local UI state
    LaunchedEffect(Unit) {
        // The collection lasts as long as the composition, so later edits, including those made
        // from this screen, flow back into local state.
        context.appDataStore.data.collect { prefs ->
            prefs[PrefKeys.HEATMAP_SCALE_MODE]?.let { mode ->
                scaleState.value = if (mode.equals("LOG", ignoreCase = true)) SpectrumScale.Log else SpectrumScale.Line
            }
            prefs[PrefKeys.HEATMAP_FFT_N]?.takeIf { fftOptions.contains(it) }?.let { fftState.value = toPow2Clamped(it) }
            prefs[PrefKeys.HEATMAP_FLOOR_DB_LAST]?.let { floorDbUi.value = it }
            // Set only after the first emission has been applied, which gates the two persisting
            // effects below.
            prefsLoaded.value = true
        }
    }
    // Persist scale and FFT size once the stored preferences have been read
    LaunchedEffect(isLog, prefsLoaded.value) {
        // Without this gate the default scale would be written over the stored one before the
        // stored preferences had been read.
        if (!prefsLoaded.value) return@LaunchedEffect
        scope.launch {
            // Failures of the DataStore write are swallowed; the UI keeps the new value either
            // way.
            runCatching { context.appDataStore.edit { persistScaleMode(it, isLog) } }
        }
    }
    // Same pattern for the FFT size: each change after loading is written to HEATMAP_FFT_N.
    LaunchedEffect(fftState.value, prefsLoaded.value) {
        if (!prefsLoaded.value) return@LaunchedEffect
        scope.launch {
            runCatching { context.appDataStore.edit { it[PrefKeys.HEATMAP_FFT_N] = fftState.value } }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Starts false, so every native effect gated on it waits for the first ON_RESUME.
    val isResumed = remember { mutableStateOf(false) }
    DisposableEffect(lifecycleOwner) {
        // ON_PAUSE and ON_STOP both clear the flag; every other event leaves it unchanged.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> isResumed.value = true
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> isResumed.value = false
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Detaches the observer when the owner changes or the composable leaves, so a stale owner
        // cannot keep toggling the flag.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Survives pauses, so resuming with an unchanged size does not call setFftPrecision again.
    val lastAppliedFftN = remember { mutableStateOf<Int?>(null) }
    // Apply FFT size to the analyzer while resumed
    LaunchedEffect(fftState.value, isResumed.value) {
        if (!isResumed.value) return@LaunchedEffect
        val applied = toPow2Clamped(fftState.value)
        // When normalisation changes the value, the state is rewritten and this run ends; the
        // write restarts the effect, which then proceeds with the normalised size.
        if (fftState.value != applied) {
            fftState.value = applied
            return@LaunchedEffect
        }
        if (lastAppliedFftN.value == applied) return@LaunchedEffect  // skip duplicates

        // Recorded before the call, so a size whose call failed is not retried until the size or
        // the resume flag changes.
        lastAppliedFftN.value = applied
        // On success the log key includes the size, so each distinct size can log at most once
        // every 3 s.
        runCatching { vm.setFftPrecision(applied) }
            .onSuccess {
                logThrottled(AppLog.Level.INFO, TAG, AppLog.Opts(key = "fft:$applied", minIntervalMs = 3_000L)) {
                    "FFT precision applied: $applied"
                }
            }
            .onFailure { e ->
                logThrottled(AppLog.Level.WARN, TAG, AppLog.Opts(minIntervalMs = 2_000L, throwable = e)) {
                    "vm.setFftPrecision($applied) failed"
                }
            }
    }

    // Spectrogram works in the dbFS domain with the UI floor
    LaunchedEffect(floorDbUi.value) {
        // Both calls share one runCatching: if setSpectrumDbfs throws, the floor is not sent. This
        // effect runs on every floor change, whether or not the screen is resumed.
        runCatching {
            NativeBridge.setSpectrumDbfs(true)
            NativeBridge.setSpectrumFloorDb(floorDbUi.value)
        }
            .onSuccess {
                // The onceKey limits the success message to its first emission while that key
                // stays in AppLog.onceKeys.
                logThrottled(AppLog.Level.INFO, TAG, AppLog.Opts(onceKey = "heatmap:init-dbfs")) {
                    "Spectrum dbFS/floor configured (floor=${floorDbUi.value} dB)"
                }
            }
            .onFailure { e ->
                logThrottled(AppLog.Level.WARN, TAG, AppLog.Opts(minIntervalMs = 5_000L, throwable = e)) {
                    "Init spectrum dbFS/floor failed"
                }
            }
    }

    // A positive, finite sampleRateHz is truncated to Int; otherwise 48000. For example, null
    // gives 48000 and 44100.7f gives 44100.
    val initialFs = remember(sampleRateHz) {
        (if (sampleRateHz != null && sampleRateHz > 0f && sampleRateHz.isFinite()) sampleRateHz.toInt() else 48000)
            .coerceAtLeast(1)
    }
    // Two copies of the rate: fsHzUi drives the tick labels through recomposition, and fsHzAtomic
    // is read by the producer on its background thread.
    val fsHzUi = remember { mutableStateOf(initialFs.toFloat()) }
    val fsHzAtomic = remember { AtomicInteger(initialFs) }
    // Survives pauses, so setAnalysisSampleRate is sent again only when the rate itself differs.
    val lastAppliedAnalysisFs = remember { mutableStateOf<Int?>(null) }
    // Poll the native sample rate while resumed: every 500 ms after a change, every 2 s once stable
    LaunchedEffect(isResumed.value, sampleRateHz) {
        if (!isResumed.value) return@LaunchedEffect
        // Counts consecutive polls with the same rate; it resets to 0 whenever the rate changes.
        var unchangedPolls = 0
        while (isActive && isResumed.value) {
            // The native query runs off the main thread, and a failure yields -1, which selects
            // the fallback rate.
            val srNative = withContext(Dispatchers.Default) {
                runCatching { NativeBridge.getSpectrumFs() }.getOrDefault(-1)
            }
            val fallbackFs =
                if (sampleRateHz != null && sampleRateHz > 0f && sampleRateHz.isFinite()) sampleRateHz.toInt() else 48000
            // For example, a native 0 with sampleRateHz null gives 48000; a native 44100 wins over
            // any fallback.
            val fs = (if (srNative > 0) srNative else fallbackFs).coerceAtLeast(1)
            val previousFs = fsHzAtomic.get()
            // Both copies are written only on a change, so a steady rate causes no recomposition
            // of the tick pane.
            if (previousFs != fs) {
                fsHzAtomic.set(fs)
                fsHzUi.value = fs.toFloat()
                unchangedPolls = 0
            } else {
                unchangedPolls++
            }
            // Recorded before the call, as with the FFT size, so a failing rate is not resent on
            // every poll.
            if (lastAppliedAnalysisFs.value != fs) {
                lastAppliedAnalysisFs.value = fs
                withContext(Dispatchers.Default) {
                    runCatching { NativeBridge.setAnalysisSampleRate(fs) }
                }
                    .onSuccess {
                        logThrottled(AppLog.Level.INFO, TAG, AppLog.Opts(key = "fs:$fs", minIntervalMs = 5_000L)) {
                            "Analysis sample rate set: $fs Hz"
                        }
                    }
                    .onFailure { e ->
                        logThrottled(AppLog.Level.WARN, TAG, AppLog.Opts(minIntervalMs = 5_000L, throwable = e)) {
                            "setAnalysisSampleRate failed"
                        }
                    }
            }
            // After a change unchangedPolls is 0, so the next three waits are 500 ms (counts 0, 1,
            // 2) and later ones 2 s until the rate changes again.
            delay(if (unchangedPolls < 3) 500L else 2_000L)
        }
    }

    // Re-initialize the native spectrum pipeline on resume
    LaunchedEffect(isResumed.value, floorDbUi.value, freqBinsUi, historyCols) {
        if (!isResumed.value) return@LaunchedEffect
        // Re-runs whenever the screen resumes, the floor changes or the surface size changes.
        runCatching { vm.ensureSpectrumPathConfigured(floorDbUi.value) }
            .onSuccess {
                logThrottled(AppLog.Level.INFO, TAG, AppLog.Opts(onceKey = "heatmap:reinit-on-resume")) {
                    "Re-initialized native spectrum pipeline on resume"
                }
            }
            .onFailure { e ->
                logThrottled(AppLog.Level.WARN, TAG, AppLog.Opts(minIntervalMs = 5_000L, throwable = e)) {
                    "Re-init native on resume failed"
                }
            }
        // The dBFS mode and floor are re-sent after path configuration, and failures here are
        // ignored silently.
        runCatching {
            NativeBridge.setSpectrumDbfs(true)
            NativeBridge.setSpectrumFloorDb(floorDbUi.value)
        }
    }

    LaunchedEffect(isResumed.value, freqBinsUi, historyCols) {
        if (!isResumed.value) return@LaunchedEffect
        // The surface is history columns wide and frequency rows high, at least 1×1.
        vm.ensureHeatmapSurface(historyCols.coerceAtLeast(1), freqBinsUi.coerceAtLeast(1), true)
        // The onceKey embeds the dimensions, so each distinct surface size logs at most once.
        logThrottled(AppLog.Level.INFO, TAG, AppLog.Opts(onceKey = "surface:${historyCols}x$freqBinsUi")) {
            "Heatmap surface ensured: ${historyCols}x$freqBinsUi"
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                HeatmapTopBar(
                    isLog = isLog,
                    fftOptions = fftOptions,
                    accentColor = accentColor,
                    scope = scope,
                    context = context,
                    scaleState = scaleState,
                    fftState = fftState,
                    floorDbUi = floorDbUi,
                    tag = TAG,
                )
            }
        },
        bottomBar = {
            SpectrumChartLikeFooter(
                modifier = Modifier
                    .fillMaxWidth()
                    .requiredHeight(40.dp),
                info = info
            )
        },
        containerColor = Color.Transparent,
    ) { inner ->
        HeatmapContent(
            padding = inner,
            isLog = isLog,
            gainDb = gainDb,
            freqBinsUi = freqBinsUi,
            historyCols = historyCols,
            overlap = overlap,
            rangeDb = rangeDb,
            gain = gain,
            backgroundColor = backgroundColor,
            accentColor = accentColor,
            fsHzAtomic = fsHzAtomic,
            vm = vm,
            fsHzUi = fsHzUi,
            floorDbUi = floorDbUi,
            isResumed = isResumed,
        )
    }
}

// Rate-limited, sampled and de-duplicated emission through AppLog; the message is only built when emitted.
private inline fun logThrottled(level: AppLog.Level, tag: String, opts: AppLog.Opts, message: () -> String) {
    val cfg = AppLog.cfg
    // A disabled logger, a level below minLevel or a tag toggled off returns before any throttle
    // state is created.
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return
    val now = System.currentTimeMillis()
    // Without an explicit key, all messages of one tag and level share a single throttle state.
    val key = opts.key ?: "$tag:${level.name}"
    // A new key starts with a full burst allowance and a window beginning now.
    val state = AppLog.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    // Set.add returns false for a key already present, so a onceKey message is dropped on every
    // later call.
    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
    // The counter advances on every call that reaches this check; with n = 5 only the 5th, 10th
    // and later multiples pass, and n ≤ 0 acts as 1.
    opts.everyNth?.let { n -> if (state.counter.incrementAndGet() % maxOf(1, n) != 0) return }
    val sample = opts.sample ?: cfg.sampling[level]
    // A sample of 0.25 keeps about a quarter of the calls; values outside 0..1 disable sampling.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    // Token bucket: once the window has elapsed it refills to burstAllow. With burstAllow 3, a
    // fourth call inside one window is suppressed, and its token is restored so the count never
    // stays below zero.
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    // The interval is measured from state.lastTs, which this function only reads.
    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
        state.suppressed.incrementAndGet()
        return
    }
    // The lambda runs only after every cheaper check has passed.
    val msg = message()
    // An identical text for the same key within the dedup window is suppressed rather than
    // emitted.
    if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && msg == AppLog.lastMsgMap[key]) {
        state.suppressed.incrementAndGet()
        return
    }
    AppLog.emitWithState(level, tag, opts, now, state, key, msg)
}

@Composable
private fun TopControlsBar(
    modifier: Modifier,
    logScale: Boolean,
    onToggleScale: (SpectrumScale) -> Unit,
    FFT_SIZE: List<Int>,
    fftSize: Int,
    onSelectFFTsize: (Int) -> Unit,
    accent: Color,
    backgroundOffsetDb: Float,
    onBgSub3dB: () -> Unit,
    onBgAdd3dB: () -> Unit
) {
    // Two rows: FFT sizes in a horizontally scrolling strip, then the floor value with its ±3 dB
    // controls beside the Log/Line switch.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicText("FFT精度：", style = TextStyle(color = textSecondary, fontSize = 12.sp))
            Spacer(Modifier.width(6.dp))
            Row(
                modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each size is an Option highlighted when it equals fftSize, with a separator
                // after every entry except the last.
                FFT_SIZE.forEachIndexed { idx, s ->
                    Option(accent, textSecondary, s.toString(), fftSize == s) { onSelectFFTsize(s) }
                    if (idx != FFT_SIZE.lastIndex) {
                        BasicText(" | ", style = TextStyle(color = textSecondary, fontSize = 12.sp))
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Scroll state for the noise floor value and its -3dB / +3dB controls
            val noiseScroll = rememberScrollState()
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BasicText("底噪：", style = TextStyle(color = textSecondary, fontSize = 12.sp), softWrap = false, maxLines = 1)
                Spacer(Modifier.width(8.dp))
                Row(
                    modifier = Modifier.clipToBounds().horizontalScroll(noiseScroll),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BasicText(String.format(Locale.US, "%.0f dBFS", backgroundOffsetDb), style = TextStyle(color = textSecondary, fontSize = 12.sp), softWrap = false, maxLines = 1)
                    Spacer(Modifier.width(8.dp))

                    // The limits match the -90..0 clamp in stepFloor; at -90 the −3dB label drops
                    // to 0.4 alpha and loses its click handler.
                    val canSub = backgroundOffsetDb > -90f
                    val canAdd = backgroundOffsetDb < 0f

                    // The modifier is built first and then handed to the label through let.
                    Modifier.alpha(if (canSub) 1f else 0.4f)
                        .then(if (canSub) Modifier.clickable { onBgSub3dB() } else Modifier)
                        .let {
                            BasicText("−3dB", modifier = it.padding(horizontal = 4.dp, vertical = 2.dp), style = TextStyle(color = if (canSub) accent else textSecondary, fontSize = 12.sp), softWrap = false, maxLines = 1)
                        }

                    Modifier.alpha(if (canAdd) 1f else 0.4f)
                        .then(if (canAdd) Modifier.clickable { onBgAdd3dB() } else Modifier)
                        .let {
                            BasicText("+3dB", modifier = it.padding(horizontal = 4.dp, vertical = 2.dp), style = TextStyle(color = if (canAdd) accent else textSecondary, fontSize = 12.sp), softWrap = false, maxLines = 1)
                        }
                }
            }
            Spacer(Modifier.width(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Selecting an axis only writes scaleState; persistence follows from the isLog
                // effect.
                Option(accent, textSecondary, "Log", logScale) {
                    onToggleScale(SpectrumScale.Log)
                }
                BasicText(" | ", style = TextStyle(color = textSecondary, fontSize = 12.sp), softWrap = false, maxLines = 1)
                Option(accent, textSecondary, "Line", !logScale) {
                    onToggleScale(SpectrumScale.Line)
                }
            }
        }
    }
}

// Option button of the top controls bar: a single-line clickable label.
@Composable
private fun Option(
    selectedColor: Color,
    unselectedColor: Color,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // clickable is applied before padding, so the 2 dp padding is part of the touch area.
    BasicText(
        text = label,
        modifier = Modifier
            .clickable { onClick() }
            .padding(horizontal = 2.dp, vertical = 2.dp),
        style = TextStyle(
            color = if (selected) selectedColor else unselectedColor,
            fontSize = 12.sp,
            lineHeight = 12.sp,
        ),
        softWrap = false,
        maxLines = 1,
    )
}

// Frequency labels drawn beside the spectrogram, on a logarithmic or linear scale.
@Composable
private fun FrequencyTicksPane(
    modifier: Modifier,
    logScale: Boolean,
    minHz: Float,
    sampleRate: Float,
) {
    val c = textSecondary
    // Colour and size are reset on every cache rebuild, so one remembered Paint serves all
    // rebuilds.
    val textPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    }
    // The top of the axis is half the sample rate, capped at 20 kHz: 48000 gives 20000 and 32000
    // gives 16000.
    val nyquist = min(20_000f, sampleRate.coerceAtLeast(1f) * 0.5f)
    val hzTicks = remember(nyquist, logScale, minHz) {
        // Log ticks keep only fixed decade steps inside [minHz, nyquist]; at 16 kHz sampling the
        // list stops at 5000. An empty list falls back to a single nyquist tick.
        if (logScale) {
            listOf(20f, 50f, 100f, 200f, 500f, 1000f, 2000f, 5000f, 10_000f, 20_000f)
                .filter { it >= minHz && it <= nyquist }
                .ifEmpty { listOf(nyquist) }
                .toFloatArray()
        } else {
            // Ten evenly spaced ticks including 0 and nyquist; at 20000 the step is about 2222.2
            // Hz.
            FloatArray(10) { i -> nyquist * i / 9f }.filter { it in 0f..nyquist }
                .ifEmpty { listOf(nyquist) }
                .toFloatArray()
        }
    }
    // The cached draw block is recreated when any input changes, and drawWithCache reruns it when
    // the size changes.
    val draw = remember(sampleRate, textPaint, c, hzTicks, logScale, minHz) {
        fun CacheDrawScope.(): DrawResult {
            val innerW = size.width.roundToInt()
            val innerH = size.height.roundToInt()
            // A zero-sized pane draws nothing and allocates no bitmap.
            if (innerW <= 0 || innerH <= 0) {
                return onDrawBehind {}
            }
            val nyq = min(20_000f, sampleRate.coerceAtLeast(1f) * 0.5f)
            val pad = 2.dp.toPx()
            val fontPx = 10.sp.toPx()
            // Labels are rasterised once into a bitmap per cache rebuild, and each frame only
            // blits that image.
            val bmp = Bitmap.createBitmap(innerW, innerH, Bitmap.Config.ARGB_8888)
            bmp.eraseColor(android.graphics.Color.TRANSPARENT)
            val canvas = android.graphics.Canvas(bmp)
            textPaint.color = c.toArgb()
            textPaint.textSize = fontPx
            textPaint.textAlign = Paint.Align.CENTER
            val fm = textPaint.fontMetrics
            // The first and last baselines are inset by the font ascent and descent, so the
            // extreme labels stay fully inside the pane.
            val topY = -fm.ascent + 1f
            val bottomY = innerH - fm.descent - 1f
            val drawH = (bottomY - topY).coerceAtLeast(1f)
            // Maps a frequency to a baseline y, highest frequency at the top.
            fun yForHzSafe(hz: Float): Float {
                val hzClamped = hz.coerceIn(1f, nyq)
                val row: Float = if (logScale) {
                    val lo = hzClamped
                    // Uses the same lower bound as rebuildBinMap, so labels line up with the rows.
                    // With minHz 20 and nyq 20000, 1000 Hz gives ln(50)/ln(1000) ≈ 0.566, placing
                    // it about 43% down from the top.
                    val minBound = max(1f, min(minHz, nyq * 0.99f))
                    val hi = nyq
                    // A ratio of at least 1.0001 keeps ln(ratio) above zero.
                    val ratio = (hi / minBound).coerceAtLeast(1.0001f)
                    val x = ln(lo / minBound) / ln(ratio)
                    x.toFloat().coerceIn(0f, 1f)
                } else {
                    (hzClamped / nyq).coerceIn(0f, 1f)
                }
                return topY + (1f - row) * drawH
            }
            for (hz in hzTicks) {
                val labelText = when {
                    // Values from 1 kHz upward get a k suffix: 2000 gives "2k" and 2222.2 gives
                    // "2k" through %.0f. Lower values are truncated, so 555.5 gives "555".
                    hz >= 1000f -> {
                        val kRounded = hz / 1000f
                        if (kRounded == kRounded.toInt().toFloat()) {
                            "${kRounded.toInt()}k"
                        } else {
                            String.format("%.0fk", kRounded)
                        }
                    }
                    else -> hz.toInt().toString()
                }
                val y = yForHzSafe(hz)
                val halfText = textPaint.measureText(labelText) * 0.5f
                val xCenter = innerW * 0.5f
                val xMin = pad + halfText
                val xMax = innerW - pad - halfText
                // The label is centred but pushed inward to keep it inside the padding; when the
                // pane is narrower than the text it stays centred.
                val xDraw = if (xMin <= xMax) xCenter.coerceIn(xMin, xMax) else xCenter
                canvas.drawText(labelText, xDraw, y, textPaint)
            }
            val image = bmp.asImageBitmap()
            return onDrawBehind { drawImage(image) }
        }
    }
    Box(modifier.drawWithCache(draw))
}

/**
 * Owns every buffer and colour table for the canvas, runs a per-frame clock, starts the column
 * producer while resumed, and draws the view model's ring bitmap.
 */
@Composable
private fun SpectrogramCanvas(
    modifier: Modifier,
    bins: Int,
    historyLength: Int,
    fps: Int,
    minDb: Float,
    maxDb: Float,
    isLogFrequency: Boolean,
    minFrequency: Float,
    colorExponent: Float,
    backgroundColor: Color,
    textColor: Color,
    sampleRateState: AtomicInteger,
    tunerViewModel: TunerViewModel,
    isResumed: Boolean
) {
    // The theme counts as dark when the Material background's luminance is below 0.5.
    val isDarkTheme = MaterialTheme.colorScheme.background.luminance() < 0.5f

    // Every colour table below is keyed on these three values, so a theme or colour change
    // rebuilds them together.
    val colorInputs = remember(textColor,
        backgroundColor,
        isDarkTheme) { Triple(textColor.value, backgroundColor.value, isDarkTheme) }
    val producerErrCount = remember { mutableStateOf(0) }
    val lastProducerErrLogMs = remember { mutableStateOf(0L) }

    // 1. Object Buffers
    val unsafePixelBufs = remember(bins) {
        Array(3) {
            ByteBuffer.allocateDirect(bins * 4)
                .order(ByteOrder.nativeOrder())
        }
    }
    // Int views over the direct buffers; writing through a view fills the bytes of its ByteBuffer.
    val intPixelBufs = remember(bins) { Array(3) { unsafePixelBufs[it].asIntBuffer() } }
    // Per-slot int arrays holding one column's pixels before the copy into the direct buffers.
    val tileBufs = remember(bins) {
        Array(3) { IntArray(bins) }
    }
    // Both values come from view model flows, so a new bitmap or write index recomposes the
    // Canvas.
    val heatmapBitmap by tunerViewModel.heatmapBitmap.collectAsState()
    val writeX by tunerViewModel.heatmapWriteX.collectAsState()

    // 2. Frame Timing State
    val lastFrameNsRef = remember { AtomicLong(0L) }
    val lastFedNsRef = remember { AtomicLong(0L) }
    // Written on every frame and read in the draw pass, so the Canvas redraws each frame even when
    // no column arrives.
    var frameTickNs by remember { mutableStateOf(0L) }

    // 3. Palette & Gamma Construction
    val paletteStops = remember(colorInputs) {
        val base = backgroundColor.copy(alpha = 1f).toArgb()
        val acc = textColor.copy(alpha = 1f).toArgb()
        themeStopsForMode(
            base,
            acc,
            isDarkTheme
        )
    }
    // Expands the 256 stops to 1024 RGB entries.
    val paletteRgb = remember(colorInputs) { gradientRgbFromStops(paletteStops, 1024) }
    val neutralGray = remember(colorInputs) { neutralGrayForBackground(backgroundColor, isDarkTheme) }

    // ARGB lookup: blends from the neutral gray towards the palette colour while alpha rises with intensity.
    val lut = remember(colorInputs) {
        // Index i sets alpha to i/4095 and mixes from the neutral gray toward the palette. At i =
        // 2048, alpha is 128 and the colour is halfway between gray and palette entry 511; at 0
        // the pixel is fully transparent.
        val table = IntArray(4096)
        val last = paletteRgb.size - 1
        for (i in 0 until 4096) {
            val t = i.toFloat() / 4095
            val rgb = mixRgb(neutralGray, paletteRgb[(last * t).toInt().coerceIn(0, last)] and 0xFFFFFF, t)
            table[i] = ((t * 255f + 0.5f).toInt().coerceIn(0, 255) shl 24) or rgb
        }
        table
    }

    // Per row, the first FFT bin (K0) and the exclusive end bin (K1), filled by rebuildBinMap.
    val compiledBinMapK0 = remember(bins) { IntArray(bins) }
    val compiledBinMapK1 = remember(bins) { IntArray(bins) }
    val compiledBinPxReady = remember { mutableStateOf(false) }
    // compiledBinPxReady starts false, which forces the first rebuild whatever this signature
    // holds.
    val lastConfigSig = remember { mutableStateOf(Long.MIN_VALUE) }
    // 8193 is 16384 / 2 + 1, the bin count of the largest selectable FFT size.
    val fftU8Scratch = remember { ByteArray(8193) }
    val fftMagLin = remember { FloatArray(8193) }
    val fftMagDbScratch = remember { FloatArray(8193) }
    // 1025 blocks cover 8193 bytes in blocks of 8, the block size passed to the producer:
    // ceil(8193 / 8) = 1025.
    val u8BlockCount = remember { 1025 }
    val fftU8PeakScratch = remember { IntArray(u8BlockCount) }
    val lastFrameKeyState = remember { mutableStateOf(0L) }
    val lastFrameSigState = remember { mutableStateOf(0) }
    val crc32State = remember { CRC32() }
    // Entry i is (i / 1023)^gamma with gamma at least 0.01; gain 1 gives the identity, and gamma 2
    // maps 0.5 to 0.25.
    val snapGammaLut = remember(colorExponent) {
        val gamma = colorExponent.coerceAtLeast(0.01f)
        FloatArray(1024) {
            (it.toFloat() / (1024 - 1)).pow(gamma)
        }
    }
    // Column period in nanoseconds: fps 30 gives 33,333,333 ns, and fps ≤ 0 counts as 1.
    val columnPeriodRef = remember(fps) { 1_000_000_000L / max(1, fps).toLong() }
    // All-zero target used until the first spectrum snapshot exists.
    val blankCol = remember(bins) { FloatArray(bins) { 0f } }
    val snapCol = remember(bins) { FloatArray(bins) { 0f } }
    val snapValid = remember { mutableStateOf(false) }
    val renderCol = remember(bins) { FloatArray(bins) { 0f } }

    // Restarts on every change of isResumed; the clock is reset to 0 so the draw pass falls back
    // to System.nanoTime until the first frame.
    LaunchedEffect(isResumed) {
        if (!isResumed) return@LaunchedEffect
        lastFrameNsRef.set(0L)
        frameTickNs = 0L
        while (isActive && isResumed) {
            val now = withFrameNanos { it }
            lastFrameNsRef.set(now)
            frameTickNs = now
        }
    }

    // Any key change cancels the running producer and starts a new one with the new configuration.
    LaunchedEffect(
        bins,
        historyLength,
        fps,
        minDb,
        maxDb,
        isLogFrequency,
        minFrequency,
        colorExponent,
        isResumed,
        colorInputs
    ) {
        if (!isResumed) return@LaunchedEffect
        // Matches the value lastFrameNsRef is reset to, so the producer can tell that no frame has
        // arrived yet.
        val lastVsyncNs = 0L
        lastFedNsRef.set(0L)
        val fftN = 4096

        // Long division truncates: 33,333,333 ns gives 33 ms.
        val colToMsLocal = (columnPeriodRef / 1_000_000L).toFloat().coerceAtLeast(1f)
        val smoothingAlpha = 0.85f

        // Release blend factor from the elapsed milliseconds, with the time constant scaled by FFT size.
        fun releaseAlphaForFft(dtMs: Float, fftSize: Int): Float {
            // With fftSize 4096, tau is 0.1; for a 33 ms step exp(-330) is effectively 0, so the
            // result hits the 0.88 upper clamp.
            val tau = (4096f / fftSize).coerceIn(0.25f, 1.6f) * 0.1f
            return (1f - exp(-dtMs / tau)).coerceIn(0.15f, 0.88f)
        }

        // Runs the producer off the main thread; leaving this effect cancels it.
        withContext(Dispatchers.Default) {
            SpectrogramRenderer.produceSpectrogramColumns(
                isResumed = isResumed, fftU8Scratch = fftU8Scratch,
                fftU8ScratchSize = 8193,
                fftMagLin = fftMagLin, fftMagDbScratch = fftMagDbScratch,
                fftN = fftN, sampleRateState = sampleRateState,
                isLogFrequency = isLogFrequency, minFrequency = minFrequency, bins = bins,
                minDb = minDb, u8BlockSize = 8, fftU8PeakScratch = fftU8PeakScratch,
                snapCol = snapCol, compiledBinMapK0 = compiledBinMapK0,
                compiledBinMapK1 = compiledBinMapK1, colorExponent = colorExponent,
                lastFrameNsAtomic = lastFrameNsRef, lastVsyncNs = lastVsyncNs,
                lastFedNsRef = lastFedNsRef, columnPeriodRef = columnPeriodRef,
                producerThreadName = "SpectrogramHeatmap/Canvas",
                lastFrameKey = lastFrameKeyState,
                crc32 = crc32State, lastFrameSig = lastFrameSigState,
                compiledBinMapReady = compiledBinPxReady, lastConfigSig = lastConfigSig,
                snapValid = snapValid, gammaLutSize = 1024, snapGammaLut = snapGammaLut,
                colToMsLocal = colToMsLocal,
                blankCol = blankCol, renderCol = renderCol,
                smoothingAlpha = smoothingAlpha, stagingPoolSize = 3,
                tileBufs = tileBufs, intPixelBufs = intPixelBufs, unsafePixelBufs = unsafePixelBufs,
                lut = lut, tunerViewModel = tunerViewModel,
                producerErrorCount = producerErrCount,
                lastProducerErrLogMs = lastProducerErrLogMs,
                releaseAlphaForFft = ::releaseAlphaForFft
            )
        }
    }

    // Tile blitter rects, reused across frames
    val src = remember { Rect() }
    val dst = remember { Rect() }
    val srcF = remember { RectF() }
    val dstF = remember { RectF() }

    // 8. Draw Lambda
    Canvas(modifier = modifier) {
        // bins is passed as the bitmap height; src with srcF place the head segment, and dst with
        // dstF the tail.
        drawSpectrogramRingBitmap(
            historyLength,
            lastFrameNsRef,
            lastFedNsRef,
            columnPeriodRef,
            frameTickNs,
            heatmapBitmap,
            writeX,
            src,
            bins,
            srcF,
            dst,
            dstF
        )
    }
}

// Helpers to read/write through mutableStateOf
private fun readIntState(s: MutableState<Int>) = s.value
private fun writeIntState(s: MutableState<Int>, v: Int) { s.value = v }
private fun readLongState(s: MutableState<Long>) = s.value
private fun writeLongState(s: MutableState<Long>, v: Long) { s.value = v }

// ----- helpers (read/write Compose state) -----
private fun readBoolState(s: MutableState<Boolean>) = s.value
private fun writeBoolState(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// ------- Colors & LUTs -------
private fun argbToHsv(argb: Int): FloatArray {
    // colorToHSV fills hue in degrees, then saturation and value in 0..1.
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(argb, hsv)
    return hsv
}

// Returns an ARGB int; saturation and value are clamped to [0..1], alpha to [0..255].
private fun hsvToArgb(hue: Float, saturation: Float, value: Float, alpha: Int = 255): Int {
    // HSVToColor's own alpha is masked off and replaced with the clamped alpha in the top byte.
    val alphaBits = alpha.coerceIn(0, 255) shl 24
    return (android.graphics.Color.HSVToColor(
        floatArrayOf(hue, saturation.coerceIn(0f, 1f), value.coerceIn(0f, 1f))
    ) and 0xFFFFFF) or alphaBits
}

// 256 evenly spaced stops tinted by the hue and saturation of the theme colour.
private fun themeStopsForMode(mode: Int, themeArgb: Int, isDark: Boolean): List<Pair<Float, Int>> {
    // Only hue and saturation of the theme colour are kept; brightness comes from the curves
    // below.
    val hsv = argbToHsv(themeArgb)
    val hue = hsv[0]
    val saturation = hsv[1].coerceIn(0f, 1f)

    fun colorAt(t: Float): Int {
        val x = t.coerceIn(0f, 1f)
        // Light theme: value stays in 0.88..1.0, and saturation grows from 0.1 to 1.0 times the
        // theme saturation.
        if (!isDark) {
            // Light theme: pale background, saturation grows with energy
            return hsvToArgb(
                hue,
                ((x.toDouble().pow(0.95).toFloat() * 0.9f + 0.1f) * saturation).coerceIn(0f, 1f),
                (x * 0.12f + 0.88f).coerceIn(0f, 1f),
                255
            )
        }
        // Dark theme: saturation runs from 0.3 to 1.0 times the theme saturation, and value from
        // 0.12 to 0.97.
        val d = x.toDouble()
        val s = (d.pow(0.9).toFloat() * 0.7f + 0.3f) * saturation
        val v = d.pow(0.95).toFloat() * 0.85f + 0.12f
        return hsvToArgb(hue, s.coerceIn(0f, 1f), v.coerceIn(0f, 1f), 255)
    }

    // 256 stops at t = i / 255, so the first is t = 0 and the last t = 1.
    val stops = ArrayList<Pair<Float, Int>>(256)
    for (i in 0 until 256) {
        val t = i / 255f
        stops.add(t to colorAt(t))
    }
    return stops
}

// Samples the stops into an RGB lookup table (no alpha) by linear interpolation per channel.
private fun gradientRgbFromStops(stops: List<Pair<Float, Int>>, size: Int = 1024): IntArray {
    val lut = IntArray(size)
    for (i in 0 until size) {
        val t = i.toFloat() / (size - 1)
        // Takes the last stop at or below t, and the next stop as the segment end; past the last
        // stop the colour stays flat.
        val idx = stops.indexOfLast { it.first <= t }.coerceAtLeast(0)
        val (t0, c0) = stops[idx]
        val (t1, c1) = stops.getOrNull(idx + 1) ?: (1f to c0)
        // The width floor of 1e-6 avoids division by zero when two stops share a position.
        val w = ((t - t0) / (t1 - t0).coerceAtLeast(1e-6f)).coerceIn(0f, 1f)
        val r0 = (c0 ushr 16) and 0xFF
        val g0 = (c0 ushr 8) and 0xFF
        val b0 = c0 and 0xFF
        val r = (r0 + (((c1 ushr 16) and 0xFF) - r0) * w).toInt().coerceIn(0, 255)
        val g = (g0 + (((c1 ushr 8) and 0xFF) - g0) * w).toInt().coerceIn(0, 255)
        // Output packs R, G and B into the low 24 bits with no alpha.
        lut[i] = (b0 + ((c1 and 0xFF) - b0) * w).toInt().coerceIn(0, 255) or
            ((r shl 16) or (g shl 8))
    }
    return lut
}

// Luminance-matched gray of the background; falls back to a fixed gray when it is transparent.
private fun neutralGrayForBackground(background: Color, isDark: Boolean): Int {
    if (background.alpha > 0f) {
        val argb = background.copy(alpha = 1f).toArgb()
        // Rec. 709 luma weights: white gives 255 and pure red gives 54.
        val gray = (((argb ushr 16) and 0xFF) * 0.2126f +
            ((argb ushr 8) and 0xFF) * 0.7152f +
            (argb and 0xFF) * 0.0722f).toInt().coerceIn(0, 255)
        return gray or ((gray shl 16) or (gray shl 8))
    }
    // A transparent background uses a fixed dark gray (48 per channel) or light gray (192 per
    // channel).
    if (isDark) {
        return 0x303030
    }
    return 0xC0C0C0
}

private fun mixRgb(from: Int, to: Int, amount: Float): Int {
    val t = amount.coerceIn(0f, 1f)
    val r0 = (from ushr 16) and 0xFF
    val g0 = (from ushr 8) and 0xFF
    val b0 = from and 0xFF
    // Per-channel linear mix: from black to pure red at 0.5 gives red 127.
    val r = (r0 + (((to ushr 16) and 0xFF) - r0) * t).toInt().coerceIn(0, 255)
    val g = (g0 + (((to ushr 8) and 0xFF) - g0) * t).toInt().coerceIn(0, 255)
    return (b0 + ((to and 0xFF) - b0) * t).toInt().coerceIn(0, 255) or
        ((r shl 16) or (g shl 8))
}

// Maps a normalized column to pixels through the LUT; row 0 of the column ends at the bottom.
private fun colToPixelsArgbLut(column: FloatArray, lut: IntArray, outPixels: IntArray) {
    val n = column.size
    val maxIdx = lut.size - 1
    // Writes from the end, so column[0] (the lowest row) becomes the last pixel, at the bottom of
    // the column.
    var y = n - 1
    for (i in 0 until n) {
        // Value 0.5 with a 4096-entry LUT picks index 2047.
        outPixels[y] = lut[(column[i].coerceIn(0f, 1f) * maxIdx).toInt().coerceIn(0, maxIdx)]
        y--
    }
}

// Fills [binStart, binEnd) of FFT bins for every display band, on a log or linear frequency axis.
private fun rebuildBinMap(
    bandCount: Int,
    binStart: IntArray,
    binEnd: IntArray,
    binMapReady: MutableState<Boolean>,
    sampleRate: Float,
    maxFreqHz: Float,
    binCount: Int,
    logScale: Boolean,
    minFreqHz: Float
) {
    val lastBin = binCount - 1
    // Bins per hertz, that is FFT size / sample rate: binCount 2049 at 48000 gives 4096 / 48000 ≈
    // 0.0853.
    val binsPerHz = 1f / (sampleRate / max(2, lastBin * 2))
    if (logScale) {
        var lo = max(1f, min(minFreqHz, 0.99f * maxFreqHz))
        // Equal ratio per band: 20 Hz to 20 kHz over 512 bands gives about 1.01359. The first
        // band, 20–20.27 Hz, maps to bins [1, 2).
        val ratio = (maxFreqHz / lo).coerceAtLeast(1.0001f).pow(1f / bandCount)
        var band = 0
        while (band < bandCount) {
            val hi = lo * ratio
            val start = floor(lo * binsPerHz).toInt().coerceIn(0, lastBin)
            val end = ceil(hi * binsPerHz).toInt().coerceIn(0, binCount)
            binStart[band] = start
            // Every band covers at least one bin, starts at or below lastBin and ends at most at
            // binCount.
            binEnd[band] = max(start + 1, end)
            band++
            lo = hi
        }
    } else {
        // Linear axis: 20000 Hz over 512 bands gives about 39.06 Hz per band.
        val hzPerBand = maxFreqHz / bandCount
        for (band in 0 until bandCount) {
            val start = floor(band * hzPerBand * binsPerHz).toInt().coerceIn(0, lastBin)
            val end = ceil((band + 1) * hzPerBand * binsPerHz).toInt().coerceIn(0, binCount)
            binStart[band] = start
            binEnd[band] = max(start + 1, end)
        }
    }
    // The caller clears the flag before calling, so it is true only after a complete rebuild.
    writeBoolState(binMapReady, true)
}

// Stores the maximum unsigned byte of every block of blockSize bytes.
private fun buildU8BlockMax(blockSize: Int, bytes: ByteArray, blockMax: IntArray, count: Int) {
    // Rounds up, so count 10 with block size 8 gives blocks [0, 8) and [8, 10).
    val blocks = (count + blockSize - 1) / blockSize
    var block = 0
    var i = 0
    while (block < blocks) {
        val next = i + blockSize
        val end = min(next, count)
        var peak = 0
        while (i < end) {
            val v = bytes[i].toInt() and 0xFF
            if (v > peak) {
                peak = v
            }
            i++
        }
        blockMax[block] = peak
        block++
        i = next
    }
}

// Peak unsigned byte in [from, to): scans partial blocks at the edges, uses blockMax in between.
private fun peakU8InRange(blockSize: Int, bytes: ByteArray, blockMax: IntArray, from: Int, to: Int): Int {
    var peak = 0
    // Empty or inverted ranges give 0.
    if (to <= from) {
        return 0
    }
    var i = from
    var block = from / blockSize
    val lastBlock = (to - 1) / blockSize
    // A range inside one block is scanned byte by byte.
    if (block == lastBlock) {
        while (i < to) {
            val v = bytes[i].toInt() and 0xFF
            if (v > peak) {
                peak = v
            }
            i++
        }
        return peak
    }
    // Otherwise the scan covers the head up to the next block boundary, whole middle blocks
    // through blockMax, then the tail bytes of the last block. For from 5, to 30, block size 8,
    // that is bytes 5..7, blocks 1–2, then bytes 24..29.
    block++
    val headEnd = block * blockSize
    while (i < headEnd) {
        val v = bytes[i].toInt() and 0xFF
        if (v > peak) {
            peak = v
        }
        i++
    }
    while (block < lastBlock) {
        val v = blockMax[block]
        if (v > peak) {
            peak = v
        }
        block++
    }
    var j = lastBlock * blockSize
    while (j < to) {
        val v = bytes[j].toInt() and 0xFF
        if (v > peak) {
            peak = v
        }
        j++
    }
    return peak
}

/**
 * The CRC32 is reset first, so one instance is reused across frames; the length is mixed in and
 * the result is truncated to 32 bits.
 */
private fun signatureU8(crc: CRC32, bytes: ByteArray, length: Int): Int {
    crc.reset()
    crc.update(bytes, 0, length)
    return (crc.value xor (length.toLong() shl 1)).toInt()
}

// Pseudo-signature over at most ~128 sampled, quantized dB values
private fun signatureDb(values: FloatArray, count: Int, quantum: Float = 0.25f): Int {
    // Samples every step-th value: count 1025 gives step 8 and 129 samples. Each value is
    // quantised to 0.25 dB, so -60.1 becomes -240.
    val step = max(1, count / 128)
    var hash = 0
    var i = 0
    while (i < count) {
        hash = (hash * 131) xor (values[i] / quantum).toInt()
        i += step
    }
    return (count shl 2) xor hash
}

/**
 * Truncating index: 0.5 with lutSize 1024 gives entry 511. The table must hold at least lutSize
 * entries.
 */
private fun applyGammaLut(lutSize: Int, lut: FloatArray, value: Float): Float =
    lut[(value.coerceIn(0f, 1f) * (lutSize - 1)).toInt()]

/** 将环形缓冲的频谱位图按当前写入列（含列间时间插值偏移）拆成两段横向铺满画布。 */
private fun DrawScope.drawSpectrogramRingBitmap(
    columnCount: Int,
    frameTimeNanos: AtomicLong,
    lastColumnTimeNanos: AtomicLong,
    columnIntervalNanos: Long,
    redrawTick: Long,
    bitmap: Bitmap?,
    writeIndex: Int,
    headSrc: Rect,
    bitmapHeight: Int,
    headDst: RectF,
    tailSrc: Rect,
    tailDst: RectF,
) {
    // 读取以订阅重绘
    redrawTick
    val canvasWidth = size.width
    val canvasHeight = size.height
    if (bitmap == null) return
    if (canvasWidth <= 0f || canvasHeight <= 0f) return
    if (columnCount <= 0) return
    val frameNanos = frameTimeNanos.get()
    // Before the first frame has been recorded, the current monotonic time stands in.
    val nowNanos = if (frameNanos == 0L) System.nanoTime() else frameNanos
    val lastColumnNanos = lastColumnTimeNanos.get()
    // 距上一列写入已过去的列间隔比例，用于平滑滚动
    val fraction = if (lastColumnNanos == 0L) {
        0f
    } else {
        ((nowNanos - lastColumnNanos).toFloat() / columnIntervalNanos).coerceIn(0f, 0.9999f)
    }
    // The double modulo keeps negative indices in range: -1 with 512 columns gives 511. Adding the
    // fraction, for example 0.4 to 510, gives 510.4.
    val position = ((writeIndex % columnCount + columnCount) % columnCount) + fraction
    val columns = columnCount.toFloat()
    val wrapped = position % columns
    val splitColumn = wrapped.toInt()
    // Bitmap columns splitColumn..end fill the left part, whose width uses the fractional
    // position; at 510.4 of 512 the head is 1.6/512 of the canvas. The remaining columns fill the
    // rest.
    val headWidth = (columns - wrapped) / columns * canvasWidth
    val nativeCanvas = drawContext.canvas.nativeCanvas
    headSrc.set(splitColumn, 0, columnCount, bitmapHeight)
    if (headSrc.width() > 0 && headWidth > 0f) {
        headDst.set(0f, 0f, headWidth, canvasHeight)
        nativeCanvas.drawBitmap(bitmap, headSrc, headDst, null)
    }
    // When the split is column 0, the head alone covers the whole canvas.
    if (splitColumn > 0) {
        tailSrc.set(0, 0, splitColumn, bitmapHeight)
        tailDst.set(headWidth, 0f, canvasWidth, canvasHeight)
        if (tailSrc.width() > 0 && tailDst.width() > 0f) {
            nativeCanvas.drawBitmap(bitmap, tailSrc, tailDst, null)
        }
    }
}

/** Top bar of the heatmap: FFT size, noise floor (±3 dB, applied at once and persisted) and Log/Line scale. */
@Composable
private fun HeatmapTopBar(
    isLog: Boolean,
    fftOptions: List<Int>,
    accentColor: Color,
    scope: CoroutineScope,
    context: Context,
    scaleState: MutableState<SpectrumScale>,
    fftState: MutableState<Int>,
    floorDbUi: MutableState<Float>,
    tag: String,
) {
    // The floor stays within -90..0 dBFS; e.g. -88 - 3 gives -90.
    fun stepFloor(deltaDb: Float) {
        // Clamped to -90..0, the same range the top bar uses to enable the buttons.
        val newFloor = (floorDbUi.value + deltaDb).coerceIn(-90f, 0f)
        floorDbUi.value = newFloor
        AppLog.i(tag, AppLog.Opts("floor", 400L)) { "Spectrum floor adjusted: $newFloor dBFS" }
        // The native floor is updated at once, and the floorDbUi effect sends the same value
        // again.
        runCatching { NativeBridge.setSpectrumFloorDb(newFloor) }
        // The persisted value returns through the preference collector with the same number.
        scope.launch { persistFloorDbLast(context, newFloor) }
    }
    // An FFT selection writes fftState, which drives both the persist effect and the apply effect.
    TopControlsBar(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        logScale = isLog,
        onToggleScale = { scaleState.value = it },
        FFT_SIZE = fftOptions,
        fftSize = fftState.value,
        onSelectFFTsize = { fftState.value = it },
        accent = accentColor,
        backgroundOffsetDb = floorDbUi.value,
        onBgSub3dB = { stepFloor(-3f) },
        onBgAdd3dB = { stepFloor(3f) },
    )
}

/**
 * Frequency labels beside the scrolling spectrogram. [overlap] is the number of history columns
 * written per second (512 columns at 30 give about 17 s) and [gain] the colour gamma. The colours
 * span the analyser's byte range (UI floor..0 dBFS), so [gainDb] is not applied.
 */
@Composable
private fun HeatmapContent(
    padding: PaddingValues,
    isLog: Boolean,
    @Suppress("UNUSED_PARAMETER") gainDb: Float,
    freqBinsUi: Int,
    historyCols: Int,
    overlap: Int,
    rangeDb: Float,
    gain: Float,
    backgroundColor: Color,
    accentColor: Color,
    fsHzAtomic: AtomicInteger,
    vm: TunerViewModel,
    fsHzUi: MutableState<Float>,
    floorDbUi: MutableState<Float>,
    isResumed: MutableState<Boolean>,
) {
    // A 32 dp label column on the left, with the canvas taking the remaining space.
    Row(modifier = Modifier.padding(padding).padding(top = 8.dp).fillMaxSize()) {
        FrequencyTicksPane(
            Modifier.fillMaxHeight().width(32.dp).padding(start = 2.dp, end = 2.dp),
            isLog, SPECTROGRAM_MIN_HZ, fsHzUi.value
        )
        // minDb follows floorDbUi, so a floor step restarts the producer with the new colour
        // floor.
        SpectrogramCanvas(
            Modifier.fillMaxSize().clipToBounds().background(Color.Transparent),
            bins = freqBinsUi.coerceAtLeast(1),
            historyLength = historyCols.coerceAtLeast(1),
            fps = overlap,
            minDb = floorDbUi.value,
            maxDb = rangeDb,
            isLogFrequency = isLog,
            minFrequency = SPECTROGRAM_MIN_HZ,
            colorExponent = gain,
            backgroundColor = backgroundColor,
            textColor = accentColor,
            sampleRateState = fsHzAtomic,
            tunerViewModel = vm,
            isResumed = isResumed.value
        )
    }
}

/**
 * Lowest frequency of both the log tick labels and the log row map.
 */
private const val SPECTROGRAM_MIN_HZ = 20f

/**
 * Column producer of the heatmap: reads the analyser's byte spectrum (0..255 = floor..0 dBFS),
 * takes the peak of the FFT bins of each display row, smooths it (attack [smoothingAlpha], release
 * from the FFT size), colours it through the LUT and writes one bitmap column per column period.
 */
internal object SpectrogramRenderer {
    /**
     * Each pass reads a spectrum, rebuilds the row snapshot only when the bytes changed, and at
     * most once per column period blends and writes one column. It then sleeps until the next
     * column is due, 1 to 50 ms. The loop ends when the caller's coroutine is cancelled.
     */
    suspend fun produceSpectrogramColumns(
        isResumed: Boolean,
        fftU8Scratch: ByteArray,
        fftU8ScratchSize: Int,
        @Suppress("UNUSED_PARAMETER") fftMagLin: FloatArray,
        fftMagDbScratch: FloatArray,
        fftN: Int,
        sampleRateState: AtomicInteger,
        isLogFrequency: Boolean,
        minFrequency: Float,
        bins: Int,
        minDb: Float,
        u8BlockSize: Int,
        fftU8PeakScratch: IntArray,
        snapCol: FloatArray,
        compiledBinMapK0: IntArray,
        compiledBinMapK1: IntArray,
        colorExponent: Float,
        lastFrameNsAtomic: AtomicLong,
        lastVsyncNs: Long,
        lastFedNsRef: AtomicLong,
        columnPeriodRef: Long,
        producerThreadName: String,
        lastFrameKey: MutableState<Long>,
        crc32: CRC32,
        lastFrameSig: MutableState<Int>,
        compiledBinMapReady: MutableState<Boolean>,
        lastConfigSig: MutableState<Long>,
        snapValid: MutableState<Boolean>,
        gammaLutSize: Int,
        snapGammaLut: FloatArray,
        colToMsLocal: Float,
        blankCol: FloatArray,
        renderCol: FloatArray,
        smoothingAlpha: Float,
        stagingPoolSize: Int,
        tileBufs: Array<IntArray>,
        intPixelBufs: Array<IntBuffer>,
        unsafePixelBufs: Array<ByteBuffer>,
        lut: IntArray,
        tunerViewModel: TunerViewModel,
        producerErrorCount: MutableState<Int>,
        lastProducerErrLogMs: MutableState<Long>,
        releaseAlphaForFft: (Float, Int) -> Float,
    ) {
        // Replaced by the size implied by the bin count of each new frame.
        var fftSize = fftN
        // Cycles through the staging slots (0, 1, 2 for a pool of 3), one slot per column written.
        var staging = 0
        // The first column is due immediately.
        var nextColumnNs = System.nanoTime()
        while (currentCoroutineContext().isActive && isResumed) {
            try {
                // Bytes come from the quantized output; without it, the dB levels are quantized here.
                var n = NativeBridge.acquireSpectrumU8ReadOnlyBuffer(fftU8Scratch)
                if (n <= 0) {
                    // Fallback from dB values: with minDb -90 the span is 90, so -45 dBFS maps to
                    // 128 and anything above 0 dBFS maps to 255.
                    n = NativeBridge.acquireSpectrumReadOnlyBuffer(fftMagDbScratch)
                    // The floor of 1e-3 keeps the division finite when the floor is 0 dB.
                    val span = (-minDb).coerceAtLeast(1e-3f)
                    for (i in 0 until n) {
                        fftU8Scratch[i] = (((fftMagDbScratch[i] - minDb) / span).coerceIn(0f, 1f) * 255f + 0.5f).toInt().toByte()
                    }
                }
                // Never reads past the 8193-byte scratch.
                n = n.coerceAtMost(fftU8ScratchSize)
                val frameKey = NativeBridge.getSpectrumFrameCounter()
                // A frame is fresh only with at least 2 bins and a counter that differs from the
                // previous pass; the counter is stored on every pass.
                val fresh = n >= 2 && frameKey != readLongState(lastFrameKey)
                writeLongState(lastFrameKey, frameKey)
                // A stale frame reuses the stored signature, so the comparison below fails and the
                // snapshot is kept.
                val sig = if (fresh) signatureU8(crc32, fftU8Scratch, n) else readIntState(lastFrameSig)
                // A frame already seen, or one with the same bytes, leaves the snapshot as it is.
                if (sig != readIntState(lastFrameSig)) {
                    writeIntState(lastFrameSig, sig)
                    // n bins imply an FFT of (n - 1) × 2 points: 2049 bins give 4096.
                    fftSize = (n - 1) * 2
                    val sr = sampleRateState.get().coerceAtLeast(1)
                    // The row map is rebuilt when the rate, bin count, row count or axis changes.
                    val cfg = (((sr * 31L + n) * 31L + bins) * 31L + minFrequency.toRawBits()) * 2L +
                        (if (isLogFrequency) 1L else 0L)
                    if (!readBoolState(compiledBinMapReady) || readLongState(lastConfigSig) != cfg) {
                        // Cleared before the rebuild; rebuildBinMap sets it back when every row is
                        // filled.
                        writeBoolState(compiledBinMapReady, false)
                        rebuildBinMap(
                            bins, compiledBinMapK0, compiledBinMapK1, compiledBinMapReady, sr.toFloat(),
                            min(20_000f, sr * 0.5f), n, isLogFrequency, minFrequency
                        )
                        writeLongState(lastConfigSig, cfg)
                    }
                    // Block maxima are built once per frame, so each row's peak needs only edge
                    // bytes plus block lookups.
                    buildU8BlockMax(u8BlockSize, fftU8Scratch, fftU8PeakScratch, n)
                    for (row in 0 until bins) {
                        val peak = peakU8InRange(
                            u8BlockSize, fftU8Scratch, fftU8PeakScratch,
                            compiledBinMapK0[row], min(compiledBinMapK1[row], n)
                        )
                        // Peak 128 gives 0.502, which reads LUT entry 513, about 0.50 with gamma
                        // 1.
                        snapCol[row] = applyGammaLut(gammaLutSize, snapGammaLut, peak / 255f)
                    }
                    writeBoolState(snapValid, true)
                }
                val now = System.nanoTime()
                if (now >= nextColumnNs) {
                    // Before the first frame the column fades towards blank.
                    val target = if (readBoolState(snapValid)) snapCol else blankCol
                    val release = releaseAlphaForFft(colToMsLocal, fftSize)
                    for (row in 0 until bins) {
                        val cur = renderCol[row]
                        val t = target[row]
                        // Rising values use the attack factor and falling ones the release factor.
                        // With 0.85, going from 0.2 toward 0.8 gives 0.71; with release 0.88,
                        // falling from 0.8 toward 0.2 gives 0.272.
                        renderCol[row] = cur + (t - cur) * (if (t > cur) smoothingAlpha else release)
                    }
                    val k = staging
                    staging = (staging + 1) % stagingPoolSize
                    colToPixelsArgbLut(renderCol, lut, tileBufs[k])
                    // The view's put copies the pixels into the direct buffer; clearing the
                    // ByteBuffer resets its own position to 0, since a view keeps a separate
                    // position.
                    intPixelBufs[k].clear()
                    intPixelBufs[k].put(tileBufs[k])
                    unsafePixelBufs[k].clear()
                    // Receives both the direct byte buffer and the int array of the same slot.
                    writeHeatmapColumnWithFallback(tunerViewModel, unsafePixelBufs[k], producerThreadName, tileBufs[k])
                    // The column is stamped with the last vsync time (the clock the draw reads), or
                    // with now before the first vsync.
                    val vsync = lastFrameNsAtomic.get()
                    lastFedNsRef.set(if (vsync != lastVsyncNs) vsync else now)
                    // A late producer skips the missed periods instead of writing a burst.
                    nextColumnNs = max(nextColumnNs + columnPeriodRef, now)
                }
            } catch (t: Throwable) {
                // Cancellation ends the loop; any other error is counted, logged at most every 2
                // s, and the loop continues.
                if (t is CancellationException) throw t
                writeIntState(producerErrorCount, readIntState(producerErrorCount) + 1)
                val nowMs = System.currentTimeMillis()
                if (nowMs - readLongState(lastProducerErrLogMs) >= 2_000L) {
                    writeLongState(lastProducerErrLogMs, nowMs)
                    AppLog.w(producerThreadName, AppLog.Opts(minIntervalMs = 2_000L)) {
                        "column producer error #${readIntState(producerErrorCount)}: ${t.message}"
                    }
                }
            }
            // Sleeps until the next column is due, clamped to 1..50 ms: 20 ms remaining sleeps 20,
            // and an overdue column still waits 1 ms.
            delay(((nextColumnNs - System.nanoTime()) / 1_000_000L).coerceIn(1L, 50L))
        }
    }
}
