/*
 * Stops reference-tone playback and the native audio engine when the tuner screen's
 * DisposableEffect is disposed, unless the activity is only being recreated for a configuration
 * change. Each stop is wrapped in runCatching, so a failure in the first still lets the second run
 * and the log line follow. The private logInfo helper applies AppLog's gates and per-key rate
 * state inline before it emits anything.
 */
package com.dormerex.NewTuner.ui.tuner

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.audio.RefToneAudio
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class TunerScreenOnDispose(
    private val activity: Activity?,
    private val scope: DisposableEffectScope,
    private val refToneAudio: RefToneAudio
) : DisposableEffectResult {
    override fun dispose() {
        val activity = activity
        // A null activity counts as no configuration change, so the stops still run.
        if (activity?.isChangingConfigurations == true) {
            logInfo("TunerScreen") { "TunerScreen onDispose skipped (config change)" }
            return
        }
        runCatching { refToneAudio.stop() }
        runCatching { NativeBridge.stopAudioEngineSafely() }
        logInfo("TunerScreen") { "TunerScreen onDispose -> stop" }
    }
}

// INFO log gated by config, once-keys, every-nth, sampling, burst limit, min interval and dedup window.
private inline fun logInfo(tag: String, message: () -> String) {
    val log = AppLog
    val level = AppLog.Level.INFO
    // Each Opts field used below (key, onceKey, everyNth, sample, minIntervalMs) falls back to
    // config or skips its check when it is null.
    val opts = AppLog.Opts()
    val cfg = log.cfg
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return
    val now = System.currentTimeMillis()
    val key = opts.key ?: "$tag:${level.name}"
    // With no opts.key the state is shared per tag and level, e.g. "TunerScreen:INFO"; a new key
    // starts with burstAllow tokens and a window starting now.
    val state = log.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    val onceKey = opts.onceKey
    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
    val everyNth = opts.everyNth
    // With everyNth 3, only counter values 3, 6 and 9 pass; values below 1 become 1, so every call
    // passes.
    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return
    val sample = opts.sample ?: cfg.sampling[level]
    // Sampling is used only for a probability in 0..1; 0.25 lets about one call in four through,
    // and values outside that range turn it off.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        // Once the window has elapsed, it restarts now and the tokens refill to burstAllow.
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // Takes a token. If none was left, the decrement is undone so tokens stays at 0, and the
        // call is counted as suppressed. With burstAllow 5, the sixth call in a window is dropped.
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
        state.suppressed.incrementAndGet()
        return
    }
    // Inside the dedup window the message is built early to compare it with the last one stored
    // for this key; identical text is dropped, and other text is emitted with the string already
    // built, so message() runs only once.
    if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        val msg = message()
        if (msg == log.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
            return
        }
        log.emitWithState(level, tag, opts, now, state, key, msg)
        return
    }
    log.emitWithState(level, tag, opts, now, state, key, message())
}
