/*
 * Tears down the welcome splash ad when a Compose DisposableEffect leaves composition, logging the
 * teardown first. The logging path repeats AppLog's gating inline under the tag "WelcomeAd". Its
 * checks are global and level toggles, once-key, every-nth, sampling, per-key token bucket,
 * minimum interval and duplicate text, and they share counters through AppLog.states. Suppression
 * only decides whether the log line is written.
 */
package com.dormerex.NewTuner.ui.welcome

import androidx.compose.runtime.DisposableEffectResult
import com.dormerex.NewTuner.ad.WelcomeSplashAdManager
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class WelcomeAdDisposer(
    private val welcomeAdManager: WelcomeSplashAdManager
) : DisposableEffectResult {
    override fun dispose() {
        // logDispose returns normally on every suppression path, so destroy still runs after it.
        logDispose()
        welcomeAdManager.destroy()
    }

    private fun logDispose() {
        val log = AppLog
        val message: () -> String = { "destroy welcome ad" }
        val level = AppLog.Level.DEBUG
        val opts = AppLog.Opts()
        val cfg = log.cfg
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("WelcomeAd", level)) {
            return
        }
        val now = System.currentTimeMillis()
        // With no explicit key, every debug call with this tag updates the same "WelcomeAd:DEBUG"
        // state.
        val key = opts.key ?: "WelcomeAd:${level.name}"
        val states: ConcurrentMap<String, AppLog.KeyState> = log.states
        val state = states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        val onceKey = opts.onceKey
        // The add returns false for a once-key that is already present, so that message is written
        // at most once per process-wide set.
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) {
            return
        }
        val everyNth = opts.everyNth
        // The counter advances only when everyNth is set. With everyNth 2, calls alternate between
        // dropped and emitted.
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) {
            return
        }
        // Random sampling: drop the message when the roll exceeds the configured rate
        val sample = opts.sample ?: cfg.sampling[level]
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) {
            return
        }
        // Token bucket refilled once per burst window
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                // Once a full window has passed, the bucket is refilled to burstAllow rather than
                // topped up by elapsed time.
                state.tokens.set(cfg.burstAllow)
            }
            if (state.tokens.getAndDecrement() <= 0) {
                // This puts back the token taken from an empty bucket, so a burst of calls cannot
                // push the count below zero.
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
        // Suppress a repeat of the last message within the dedup window
        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            val text = message()
            if (text == log.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
                return
            }
            log.emitWithState(level, "WelcomeAd", opts, now, state, key, text)
            return
        }
        // Outside the dedup window the text is built here and emitted without comparison.
        log.emitWithState(level, "WelcomeAd", opts, now, state, key, message())
    }
}
