/*
 * Builds a spectrogram screen: a controls bar stacked above a spectrogram surface, fed by state
 * collected from SpectrogramViewModel and by local remembered settings such as scale, ticks per
 * second and dB range. A lifecycle observer writes INFO log lines on resume and pause, passing
 * each through AppLog's gates in a fixed order: enabled, level and screen toggle, once key,
 * every-Nth, sampling, burst tokens, minimum interval and dedup, and only then emit. Button clicks
 * launch suspend actions in the composition's coroutine scope, and those actions can push a new dB
 * range back into local state. TickTransform only reads the view model's display range flows and
 * its namer.
 */
package com.dormerex.NewTuner.ui.components

import android.view.ViewTreeObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.launch

/**
 * Screen entry point; tickOptions and accentColor go straight to TopControlsBar, and the default
 * view model comes from hiltViewModel, so callers can pass their own instance instead.
 */
@Composable
fun SpectrogramHeatmap(
    tickOptions: List<Int>,
    accentColor: Color,
    viewModel: SpectrogramViewModel = hiltViewModel(),
) {
    // Serves as the log tag, as the screen id for the toggle check and as the prefix of the
    // default rate-limit key.
    val SCREEN = "UI/SpectrogramHeatmap"
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    var lifecycleLogEnabled by remember { mutableStateOf(true) }
    // Keyed on the owner, so a new owner removes the observer from the old lifecycle and adds a
    // fresh one, and onDispose stops callbacks once the composable leaves.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    lifecycleLogEnabled = true
                    // Rate-limited INFO log: sampling, burst tokens, min interval and dedup per key
                    run {
                        val opts = AppLog.Opts("lifecycle", 2000L)
                        val level = AppLog.Level.INFO
                        val cfg = AppLog.cfg
                        // Any failing gate leaves only the run block, not the observer, so the
                        // state write above still happens.
                        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(SCREEN, level)) return@run
                        val now = System.currentTimeMillis()
                        // With no explicit key this yields "UI/SpectrogramHeatmap:INFO", and the
                        // pause branch builds the same key, so both events share one KeyState and
                        // its limits.
                        val key = opts.key ?: "$SCREEN:${level.name}"
                        // The first call for a key creates its state with a full set of burst
                        // tokens and a window that starts now.
                        val keyState = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        val onceKey = opts.onceKey
                        // add returns false when the once key is already stored, so only the first
                        // entry carrying that key gets through.
                        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
                        val everyNth = opts.everyNth
                        // The counter advances on every call that reaches here; with everyNth 3
                        // only the 3rd, 6th and later multiples pass, and max(1, …) keeps zero or
                        // negative values from becoming a zero divisor.
                        if (everyNth != null && keyState.counter.incrementAndGet() % max(1, everyNth) != 0) return@run
                        val sample = opts.sample ?: cfg.sampling[level]
                        // A per-call sample wins over the level default; values outside 0..1 turn
                        // sampling off, and 0.25 lets roughly one call in four through.
                        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@run
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            // Once a full window has passed since windowStart, the window restarts
                            // at now and the tokens refill.
                            if (now - keyState.windowStart.get() >= cfg.burstWindowMs) {
                                keyState.windowStart.set(now)
                                keyState.tokens.set(cfg.burstAllow)
                            }
                            // Takes a token; if none was left the decrement is undone and the call
                            // counts as suppressed. With burstAllow 3, the fourth call inside one
                            // window is dropped.
                            if (keyState.tokens.getAndDecrement() <= 0) {
                                keyState.tokens.incrementAndGet()
                                keyState.suppressed.incrementAndGet()
                                return@run
                            }
                        }
                        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        // lastTs is only read here; with a 2000 ms interval, a last entry at 10000
                        // and now at 11500, the call is suppressed.
                        if (minIntervalMs > 0L && now - keyState.lastTs.get() < minIntervalMs) {
                            keyState.suppressed.incrementAndGet()
                            return@run
                        }
                        // Drops the call only when the same text was the last message for this key
                        // within the dedup window, so a pause right after a resume still passes
                        // this gate.
                        if (cfg.dedupWindowMs > 0L && now - keyState.lastMsgTs.get() <= cfg.dedupWindowMs &&
                            AppLog.lastMsgMap[key] == "Lifecycle ON_RESUME"
                        ) {
                            keyState.suppressed.incrementAndGet()
                            return@run
                        }
                        // The entry goes out under the same key and state that the gates just
                        // checked.
                        AppLog.emitWithState(level, SCREEN, opts, now, keyState, key, "Lifecycle ON_RESUME")
                    }
                }

                // Same gate sequence with the pause text; because the key is shared, a pause soon
                // after a resume can be stopped by the shared interval or burst tokens.
                Lifecycle.Event.ON_PAUSE -> {
                    run {
                        val opts = AppLog.Opts("lifecycle", 2000L)
                        val level = AppLog.Level.INFO
                        val cfg = AppLog.cfg
                        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(SCREEN, level)) return@run
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "$SCREEN:${level.name}"
                        val keyState = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        val onceKey = opts.onceKey
                        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
                        val everyNth = opts.everyNth
                        if (everyNth != null && keyState.counter.incrementAndGet() % max(1, everyNth) != 0) return@run
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@run
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - keyState.windowStart.get() >= cfg.burstWindowMs) {
                                keyState.windowStart.set(now)
                                keyState.tokens.set(cfg.burstAllow)
                            }
                            if (keyState.tokens.getAndDecrement() <= 0) {
                                keyState.tokens.incrementAndGet()
                                keyState.suppressed.incrementAndGet()
                                return@run
                            }
                        }
                        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minIntervalMs > 0L && now - keyState.lastTs.get() < minIntervalMs) {
                            keyState.suppressed.incrementAndGet()
                            return@run
                        }
                        if (cfg.dedupWindowMs > 0L && now - keyState.lastMsgTs.get() <= cfg.dedupWindowMs &&
                            AppLog.lastMsgMap[key] == "Lifecycle ON_PAUSE"
                        ) {
                            keyState.suppressed.incrementAndGet()
                            return@run
                        }
                        AppLog.emitWithState(level, SCREEN, opts, now, keyState, key, "Lifecycle ON_PAUSE")
                    }
                    // Runs after the run block, whether or not the log line was emitted.
                    lifecycleLogEnabled = false
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Collect high-level UI state
    val ui by viewModel.ui.collectAsState()

    // Lightweight local UI state
    var scale by remember { mutableStateOf(SpectrumScale.DB) }
    var ticksPerSec by remember { mutableStateOf(5) }          // 0 means OFF
    // Starts at 60 and is later replaced through the callbacks handed to the primary and secondary
    // actions.
    var dbRange by remember { mutableStateOf(60f) }          // Y-axis variable
    var showHz by remember { mutableStateOf(false) }           // Hz markers; requires ui.sampleRate>0
    var expandedListen by remember { mutableStateOf(false) }

    // Coroutine scope tied to the current composition
    val scope = rememberCoroutineScope()

    // Start/Stop/Clear actions
    val onPrimaryClick = remember(scope, context) { { scope.launch { onPrimaryAction(SCREEN, context) { dbRange = it } }; Unit } }
    // Remembered on scope and context, so the lambdas keep their identity across recompositions;
    // each click starts a new coroutine and does not cancel one already running.
    val onSecondaryClick = remember(scope, context) { { scope.launch { onSecondaryAction(SCREEN, context) { dbRange = it } }; Unit } }

    // Scaffold with Material3 top bar = two stacked rows inside
    Scaffold { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // Top controls = two stacked rows, compact and clean
            TopControlsBar(
                modifier = Modifier.fillMaxWidth().wrapContentHeight().padding(horizontal = 8.dp, vertical = 6.dp), listening = ui.started,
                onScale = remember { { s -> scale = s } },
                tickOptions, ticksPerSec = ticksPerSec, onTicksPerSecChange = remember { { v -> ticksPerSec = v } },
                accentColor, dbRangeDb = dbRange, onPrimaryClick = onPrimaryClick,
                onSecondaryClick = onSecondaryClick,
            )


            // weight(1f) gives this box whatever column height the controls bar leaves.
            Box(Modifier.fillMaxWidth().weight(1f).padding(8.dp)) {
                val view = LocalView.current
                var size by remember { mutableStateOf(IntSize.Zero) }
                // The draw listener reads the spectrogram straight from the view model's state
                // flow on each draw pass, not from the collected ui snapshot, and it is removed
                // when the view changes or the box leaves composition.
                DisposableEffect(view) {
                    val listener = ViewTreeObserver.OnDrawListener {
                        val novel = viewModel.ui.value.spectrogram.isNotEmpty()
                    }
                    view.viewTreeObserver.addOnDrawListener(listener)
                    onDispose { view.viewTreeObserver.removeOnDrawListener(listener) }
                }

                // The sample rate is widened to Long here. The two display-range flows are
                // collected inline, so a change in either one recomposes this call. Labels fall
                // back to "Hz " plus one decimal, for example 440.0 becomes "Hz 440.0", when there
                // is no namer or it returns null.
                SpectrogramSurface(
                    spectrogram = ui.spectrogram,
                    spectrumDb = ui.spectrumDb,
                    sampleRate = ui.sampleRate.toLong(),
                    fftSize = ui.fftSize,
                    scale = scale,
                    maxLinear = ui.maxLinear,
                    ticksPerSec = ticksPerSec,
                    dbRangeDb = dbRange,
                    showHzTicks = false,
                    ticksDisplayStartLinear = viewModel.dispStartLinear.collectAsState().value,
                    ticksDisplayRealMaxLinear = viewModel.dispRealMaxLinear.collectAsState().value,
                    namer = { hz -> viewModel.namer?.name(hz) ?: "Hz ${"%.1f".format(hz)}" },
                    modifier = Modifier
                        .wrapContentHeight()
                        .fillMaxWidth()
                        .shadow(elevation = 0.5.dp, shape = MaterialTheme.shapes.medium)
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(8.dp)
                        .onSizeChanged { size = it },
                )
            }
        }
    }
}

/**
 * Collects the view model's two display-range flows and reads its namer, discarding all three
 * values, so the only effect is that this composable subscribes to those flows and recomposes when
 * they change.
 */
@Composable
fun TickTransform(
    viewModel: SpectrogramViewModel = hiltViewModel()
){
    // The collected value is dropped, but collectAsState still registers a subscription tied to
    // this composition.
    viewModel.dispStartLinear.collectAsState().value
    viewModel.dispRealMaxLinear.collectAsState().value
    // Labeler can be injected (better) or provided from the ViewModel
    viewModel.namer
}
