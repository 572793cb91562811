/*
 * Runs refreshLegalDocsIfNeeded inside runCatching and returns that Result unchanged. A thrown
 * exception is offered to AppLog as a warning under the tag WelcomeLegal. Suppression counters,
 * tokens and timestamps live in a per-key state in AppLog.states, shared by every call with the
 * same key.
 */
package com.dormerex.NewTuner.ui.welcome

import android.content.Context
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal suspend fun refreshLegalJob(ctx: Context): Result<Unit> = runCatching {
    refreshLegalDocsIfNeeded(ctx)
}.onFailure { e ->
    // Rate-limited warning: toggle, once-key, every-Nth, sampling, burst, min-interval and dedup checks
    val log = AppLog
    val opts = AppLog.Opts(throwable = e)
    val level = AppLog.Level.WARN
    val cfg = log.cfg
    // Returning here skips state creation, so filtered-out levels never consume tokens.
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("WelcomeLegal", level)) {
        return@onFailure
    }
    val now = System.currentTimeMillis()
    val key = opts.key ?: "WelcomeLegal:${level.name}"
    val state = log.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    val onceKey = opts.onceKey
    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@onFailure
    val everyNth = opts.everyNth
    // With everyNth 3, the shared counter lets only its third, sixth and later multiples through;
    // values below 1 are treated as 1.
    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@onFailure
    val sample = opts.sample ?: cfg.sampling[level]
    // A sample outside 0 to 1 is ignored; with 0.25, a warning is kept only when the random draw
    // is at most 0.25.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) {
        return@onFailure
    }
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return@onFailure
        }
    }
    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    // The min-interval check is measured from lastTs and is tested before dedup; a different
    // message inside the dedup window is still emitted.
    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
        state.suppressed.incrementAndGet()
    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        val msg = "refreshLegalDocsIfNeeded failed: ${e.message}"
        if (msg == log.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
        } else {
            log.emitWithState(level, "WelcomeLegal", opts, now, state, key, msg)
        }
    } else {
        log.emitWithState(
            level, "WelcomeLegal", opts, now, state, key,
            "refreshLegalDocsIfNeeded failed: ${e.message}"
        )
    }
}
