/*
 * Supplies the cleanup half of a Compose DisposableEffect: on dispose it sets the activity's
 * requested orientation back to a saved value, then writes a debug log line. The log line goes
 * through an inline copy of AppLog's gating, in this order: enable, level and toggle checks, then
 * once-key, every-nth, random sampling, token bucket, minimum interval and duplicate text. Per-key
 * counters live in the shared AppLog.states map, and only a message that passes every check
 * reaches emitWithState.
 */
package com.dormerex.NewTuner.ui.welcome

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class RestoreOrientationEffect(
    private val activity: Activity,
    private val originOrientation: Int
) : DisposableEffectResult {
    override fun dispose() {
        // The orientation is restored before any logging check, so an early return from logging
        // never skips it.
        activity.requestedOrientation = originOrientation
        val log = AppLog
        val message: () -> String = { "restore orientation: $originOrientation" }
        val level = AppLog.Level.DEBUG
        val opts = AppLog.Opts()
        val cfg = log.cfg
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("WelcomeScreen", level)) {
            return
        }
        val now = System.currentTimeMillis()
        // If Opts leaves key null, state is shared per tag and level, e.g. "WelcomeScreen:DEBUG".
        val key = opts.key ?: "WelcomeScreen:${level.name}"
        val states: ConcurrentMap<String, AppLog.KeyState> = log.states
        val state = states.getOrPut(key) {
            // A new key's bucket starts full, with burstAllow tokens and a window that opens now.
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        val onceKey = opts.onceKey
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) {
            return
        }
        val everyNth = opts.everyNth
        // With everyNth 3, counter values 1 and 2 drop the message and 3 lets it through; values
        // below 1 become 1, so every call passes.
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) {
            return
        }
        // Random sampling: drop the message when the roll exceeds the configured rate
        val sample = opts.sample ?: cfg.sampling[level]
        // A rate outside 0..1 is ignored rather than clamped, so no sampling happens.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) {
            return
        }
        // Token bucket refilled once per burst window
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // getAndDecrement returns the count before the take. At zero the take is undone, so
            // tokens stays at zero and does not drift negative. With burstAllow 5, the sixth call
            // in one window is suppressed.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }
        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // With a minimum interval of 1000 ms, a last emit at t=500 and a call at t=1200, the gap
        // is 700, so the message is suppressed.
        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
            state.suppressed.incrementAndGet()
            return
        }
        // Suppress a repeat of the last message within the dedup window
        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            // The message lambda is evaluated only once the cheaper checks have passed.
            val text = message()
            if (text == log.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
                return
            }
            // Text that differs is emitted with the string already built, so message() is not
            // called twice.
            log.emitWithState(level, "WelcomeScreen", opts, now, state, key, text)
            return
        }
        log.emitWithState(level, "WelcomeScreen", opts, now, state, key, message())
    }
}
