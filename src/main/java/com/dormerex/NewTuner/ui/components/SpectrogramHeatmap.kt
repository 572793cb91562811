package com.dormerex.NewTuner.ui.components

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
    val scope = rememberCoroutineScope()

    val scaleState = remember { mutableStateOf(if (defaultLogScale) SpectrumScale.Log else SpectrumScale.Line) }
    val isLog = remember(scaleState.value) { scaleState.value == SpectrumScale.Log }
    val fftOptions = remember { listOf(512, 1024, 2048, 4096, 8192, 16384) }
    val prefsLoaded = remember { mutableStateOf(false) }
    val fftState = remember { mutableStateOf(4096) }

    // Initial FFT size from the persisted HEATMAP_FFT_N key (4096 if missing, unknown or unreadable)
    val initialHeatmapFftN by produceState(initialValue = 4096, context) {
        value = try {
            val prefs = context.appDataStore.data.first()
            // A stored size that is not one of fftOptions falls back to 4096.
            val stored = prefs[PrefKeys.HEATMAP_FFT_N]?.takeIf { fftOptions.contains(it) } ?: 4096
            toPow2Clamped(stored)
        } catch (e: Throwable) {
            4096
        }
    }

    LaunchedEffect(initialHeatmapFftN) {
        fftState.value = initialHeatmapFftN
    }

    val floorDbUi = remember { mutableStateOf(-90f) }
    // Mirror persisted heatmap preferences into local UI state
    LaunchedEffect(Unit) {
        context.appDataStore.data.collect { prefs ->
            prefs[PrefKeys.HEATMAP_SCALE_LOG]?.let { log ->
                scaleState.value = if (log) SpectrumScale.Log else SpectrumScale.Line
            }
            prefs[PrefKeys.HEATMAP_FFT_N]?.takeIf { fftOptions.contains(it) }?.let { fftState.value = toPow2Clamped(it) }
            prefs[PrefKeys.HEATMAP_FLOOR_DB]?.let { floorDbUi.value = it }
            prefsLoaded.value = true
        }
    }
    // Persist scale and FFT size once the stored preferences have been read
    LaunchedEffect(isLog, prefsLoaded.value) {
        if (!prefsLoaded.value) return@LaunchedEffect
        // The write runs in the composition scope, so a quick change of the key cannot cancel an
        // edit that is in progress.
        scope.launch {
            runCatching { context.appDataStore.edit { it[PrefKeys.HEATMAP_SCALE_LOG] = isLog } }
        }
    }
    LaunchedEffect(fftState.value, prefsLoaded.value) {
        if (!prefsLoaded.value) return@LaunchedEffect
        scope.launch {
            runCatching { context.appDataStore.edit { it[PrefKeys.HEATMAP_FFT_N] = fftState.value } }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    val isResumed = remember { mutableStateOf(false) }
    // isResumed starts false, so FFT, sample-rate and surface setup wait for ON_RESUME. Adding the
    // observer to an already resumed lifecycle delivers ON_RESUME right away.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> isResumed.value = true
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> isResumed.value = false
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val lastAppliedFftN = remember { mutableStateOf<Int?>(null) }
    // Apply FFT size to the analyzer while resumed
    LaunchedEffect(fftState.value, isResumed.value) {
        if (!isResumed.value) return@LaunchedEffect
        val applied = toPow2Clamped(fftState.value)
        // A value that is not already a power of two is written back, and the effect then restarts
        // with the corrected key instead of applying it here.
        if (fftState.value != applied) {
            fftState.value = applied
            return@LaunchedEffect
        }
        if (lastAppliedFftN.value == applied) return@LaunchedEffect  // skip duplicates

        // This is recorded before the call. A size that failed is not retried until a different
        // size is chosen, and pausing and resuming does not re-send the same size.
        lastAppliedFftN.value = applied
        runCatching { vm.setFftPrecision(applied) }
            .onSuccess {
                logThrottled(AppLog.Level.INFO, TAG, AppLog.Opts(key = "fft:$applied", minIntervalMs = 3_000L)) {
                    "FFT precision applied: $applied"
                }
            }
            .onFailure { e ->
                logThrottled(AppLog.Level.WARN, TAG, AppLog.Opts(minIntervalMs = 2_000L, cause = e)) {
                    "vm.setFftPrecision($applied) failed"
                }
            }
    }

    // Spectrogram works in the dbFS domain with the UI floor
    LaunchedEffect(floorDbUi.value) {
        runCatching {
            NativeBridge.setSpectrumDbfs(true)
            NativeBridge.setSpectrumFloorDb(floorDbUi.value)
        }
            .onSuccess {
                logThrottled(AppLog.Level.INFO, TAG, AppLog.Opts(onceKey = "heatmap:init-dbfs")) {
                    "Spectrum dbFS/floor configured (floor=${floorDbUi.value} dB)"
                }
            }
            .onFailure { e ->
                logThrottled(AppLog.Level.WARN, TAG, AppLog.Opts(minIntervalMs = 5_000L, cause = e)) {
                    "Init spectrum dbFS/floor failed"
                }
            }
    }

    val initialFs = remember(sampleRateHz) {
        (if (sampleRateHz != null && sampleRateHz > 0f && sampleRateHz.isFinite()) sampleRateHz.toInt() else 48000)
            .coerceAtLeast(1)
    }
    val fsHzUi = remember { mutableStateOf(initialFs.toFloat()) }
    val fsHzAtomic = remember { AtomicInteger(initialFs) }
    val lastAppliedAnalysisFs = remember { mutableStateOf<Int?>(null) }
    // Poll the native sample rate while resumed: every 500 ms after a change, every 2 s once stable
    LaunchedEffect(isResumed.value, sampleRateHz) {
        if (!isResumed.value) return@LaunchedEffect
        var unchangedPolls = 0
        while (isActive && isResumed.value) {
            // Native calls run off the main thread.
            val srNative = withContext(Dispatchers.Default) {
                runCatching { NativeBridge.getSpectrumFs() }.getOrDefault(-1)
            }
            val fallbackFs =
                if (sampleRateHz != null && sampleRateHz > 0f && sampleRateHz.isFinite()) sampleRateHz.toInt() else 48000
            // A positive native rate wins. Otherwise a finite positive sampleRateHz is used, and
            // 48000 if there is none.
            val fs = (if (srNative > 0) srNative else fallbackFs).coerceAtLeast(1)
            val previousFs = fsHzAtomic.get()
            if (previousFs != fs) {
                fsHzAtomic.set(fs)
                fsHzUi.value = fs.toFloat()
                unchangedPolls = 0
            } else {
                unchangedPolls++
            }
            // This is recorded before the call, so a rate that failed is not retried until the
            // rate changes.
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
                        logThrottled(AppLog.Level.WARN, TAG, AppLog.Opts(minIntervalMs = 5_000L, cause = e)) {
                            "setAnalysisSampleRate failed"
                        }
                    }
            }
            // After a change, three polls follow at 500 ms. After that the interval is 2 s until
            // the next change.
            delay(if (unchangedPolls < 3) 500L else 2_000L)
        }
    }

    // Re-initialize the native spectrum pipeline on resume
    LaunchedEffect(isResumed.value, floorDbUi.value, freqBinsUi, historyCols) {
        if (!isResumed.value) return@LaunchedEffect
        runCatching { vm.ensureSpectrumPathConfigured(floorDbUi.value) }
            .onSuccess {
                logThrottled(AppLog.Level.INFO, TAG, AppLog.Opts(onceKey = "heatmap:reinit-on-resume")) {
                    "Re-initialized native spectrum pipeline on resume"
                }
            }
            .onFailure { e ->
                logThrottled(AppLog.Level.WARN, TAG, AppLog.Opts(minIntervalMs = 5_000L, cause = e)) {
                    "Re-init native on resume failed"
                }
            }
        // dbFS mode and the floor are applied again after the pipeline setup, whether it succeeded
        // or not. Errors here are ignored.
        runCatching {
            NativeBridge.setSpectrumDbfs(true)
            NativeBridge.setSpectrumFloorDb(floorDbUi.value)
        }
    }

    LaunchedEffect(isResumed.value, freqBinsUi, historyCols) {
        if (!isResumed.value) return@LaunchedEffect
        // Both dimensions are at least 1, so a zero or negative size is never passed to the
        // surface.
        vm.ensureHeatmapSurface(historyCols.coerceAtLeast(1), freqBinsUi.coerceAtLeast(1), true)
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
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return
    val now = System.currentTimeMillis()
    // Without an explicit key, every call with the same tag and level shares one throttle state,
    // so unrelated messages limit each other.
    val key = opts.key ?: "$tag:${level.name}"
    val state = AppLog.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    // A onceKey gets past this point only the first time it is added. It is recorded before the
    // sampling and rate checks below, so those checks run at most once for it.
    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
    // For n = 3, only calls 3, 6, 9 and so on for this key continue. n of 0 or less counts as 1,
    // so every call continues.
    opts.everyNth?.let { n -> if (state.counter.incrementAndGet() % maxOf(1, n) != 0) return }
    val sample = opts.sample ?: cfg.sampling[level]
    // A rate outside 0..1 is ignored. A rate of 0.25 keeps about a quarter of the calls.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        // A new burst window refills the bucket. With burstAllow = 5 and burstWindowMs = 1000, the
        // sixth call for one key within a second is suppressed.
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // Taking a token and putting it back when none was left keeps the count from going below
        // zero, so an exhausted window suppresses calls without building a debt to repay.
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
        state.suppressed.incrementAndGet()
        return
    }
    // The message lambda runs only after all cheaper checks have passed.
    val msg = message()
    if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && msg == AppLog.lastMsgMap[key]) {
        state.suppressed.incrementAndGet()
        return
    }
    AppLog.emitWithState(level, tag, opts, now, state, key, msg)
}
