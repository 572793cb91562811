/*
 * Loads the native library inside runCatching and, when loading throws, reports the exception as
 * an AppLog error only if it passes a chain of filters. Per-key state kept in AppLog.states
 * carries counters, tokens and timestamps across calls. The Result is returned as produced,
 * success or failure.
 */
package com.dormerex.NewTuner.ui.welcome

import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal suspend fun loadNativeJob(): Result<Unit> = runCatching {
    NativeLoader.ensureLoaded("NewTunerNative")
}.onFailure { e ->
    // Rate-limited error: toggle, once-key, every-Nth, sampling, burst, min-interval and dedup checks
    val log = AppLog
    val opts = AppLog.Opts(throwable = e)
    val level = AppLog.Level.ERROR
    val cfg = log.cfg
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("WelcomeScreen", level)) {
        return@onFailure
    }
    val now = System.currentTimeMillis()
    val key = opts.key ?: "WelcomeScreen:${level.name}"
    // Without an opts key, the key joins the tag and the level's name; a new state starts with a
    // full bucket of burstAllow tokens.
    val state = log.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    val onceKey = opts.onceKey
    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@onFailure
    val everyNth = opts.everyNth
    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@onFailure
    val sample = opts.sample ?: cfg.sampling[level]
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) {
        return@onFailure
    }
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // An empty bucket undoes the decrement and counts a suppression; with burstAllow 3, the
        // fourth failure inside one window is dropped.
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return@onFailure
        }
    }
    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    // An error too soon after the last emit, or one that repeats the last message within the dedup
    // window, only bumps the suppressed count.
    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
        state.suppressed.incrementAndGet()
    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        val msg = "NativeLoader.ensureLoaded failed: ${e.message}"
        if (msg == log.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
        } else {
            log.emitWithState(level, "WelcomeScreen", opts, now, state, key, msg)
        }
    } else {
        log.emitWithState(
            level, "WelcomeScreen", opts, now, state, key,
            "NativeLoader.ensureLoaded failed: ${e.message}"
        )
    }
}
