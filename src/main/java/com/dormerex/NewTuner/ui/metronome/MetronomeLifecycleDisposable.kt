/*
 * Cleans up the metronome screen's DisposableEffect. It removes the lifecycle observer and writes
 * a rate-limited WARN log through AppLog's shared per-key state. It then stops playback unless the
 * activity is only being recreated for a configuration change. The logging path applies AppLog's
 * gates inline and in a fixed order: enabled and level, once-key, every-Nth, sampling, burst
 * tokens, minimum interval, then dedup. Any failing gate skips the log but never the stop call
 * that follows.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

internal class MetronomeLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val activity: Activity?,
    private val vm: MetronomeViewModel,
    private val uiLatest: State<MetronomeViewModel.MetronomeUiState>
) : DisposableEffectResult {

    override fun dispose() {
        // The observer is removed first, so it gets no further lifecycle events during teardown.
        lifecycleOwner.lifecycle.removeObserver(observer)

        // With no Activity this is false, so playback is stopped.
        val isChanging = activity?.isChangingConfigurations == true

        // Rate-limited WARN entry, subject to AppLog's sampling, burst, interval and dedup settings
        val s = uiLatest.value
        val opts = AppLog.Opts(
            extras = mapOf(
                "event" to "screen_dispose",
                "changingConfig" to isChanging,
                "uiIsPlaying" to s.isPlaying,
                "uiIsStopping" to s.isStopping,
                "bgPlayEnabled" to s.bgPlayEnabled,
                "action" to (if (isChanging) "skip_stop" else "stop_playback"),
                "reason" to (if (isChanging) "changing_config" else "screen_dispose")
            )
        )
        val level = AppLog.Level.WARN
        val cfg = AppLog.cfg
        run log@{
            // The log is skipped when logging is off, when WARN is below the configured minimum
            // level, or when the toggle for this tag is disabled.
            if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
                !cfg.toggleProvider.enabled("MetronomeLifecycle", level)
            ) return@log
            val now = System.currentTimeMillis()
            // With no explicit key, all of these entries share the "MetronomeLifecycle:WARN"
            // state.
            val stateKey = opts.key ?: "MetronomeLifecycle:${level.name}"
            // A new key state starts with a full burst budget and a window that begins now.
            val keyState = AppLog.states.getOrPut(stateKey) {
                AppLog.KeyState(
                    tokens = AtomicInteger(cfg.burstAllow),
                    windowStart = AtomicLong(now)
                )
            }
            val onceKey = opts.onceKey
            // The add fails when the once-key is already present, so each once-key logs only the
            // first time.
            if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@log
            val everyNth = opts.everyNth
            // Logs only when the per-key counter is a multiple of n; for n=3 that is the 3rd, 6th
            // and so on. max(1, …) keeps zero or negative values from dividing by zero.
            if (everyNth != null && keyState.counter.incrementAndGet() % max(1, everyNth) != 0) return@log
            val sample = opts.sample ?: cfg.sampling[level]
            // Sample values outside 0..1 are ignored. A value of 0.25 lets about a quarter of
            // calls through.
            if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                ThreadLocalRandom.current().nextDouble() > sample
            ) return@log
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                // Once the window has elapsed, the window restarts and the tokens are refilled to
                // burstAllow.
                if (now - keyState.windowStart.get() >= cfg.burstWindowMs) {
                    keyState.windowStart.set(now)
                    keyState.tokens.set(cfg.burstAllow)
                }
                // If the pre-decrement count was zero or less, the bucket was empty. The increment
                // undoes the decrement and the call counts as suppressed. With burstAllow 3, the
                // fourth call in a window is dropped.
                if (keyState.tokens.getAndDecrement() <= 0) {
                    keyState.tokens.incrementAndGet()
                    keyState.suppressed.incrementAndGet()
                    return@log
                }
            }
            val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            // Suppresses the log if the last timestamp for this key is within the minimum
            // interval.
            if (minIntervalMs > 0L && now - keyState.lastTs.get() < minIntervalMs) {
                keyState.suppressed.incrementAndGet()
            } else if (cfg.dedupWindowMs > 0L &&
                now - keyState.lastMsgTs.get() <= cfg.dedupWindowMs &&
                AppLog.lastMsgMap[stateKey] == "DisposableEffect disposed"
            ) {
                keyState.suppressed.incrementAndGet()
            } else {
                AppLog.emitWithState(
                    level, "MetronomeLifecycle", opts, now, keyState, stateKey,
                    "DisposableEffect disposed"
                )
            }
        }

        // Playback keeps running only while the activity is recreated for a configuration change
        if (!isChanging) {
            // A real dispose always stops playback, whatever the background-play setting is.
            vm.stopPlayback("ui_dispose_alwaysStop")
        }
    }
}
