/*
 * Emits a rate-limited WARN under tag EntryAnim with the current settings entry-animation target,
 * then clears that target. Per-key counters and timestamps live in shared AppLog maps, so this
 * call shares its limits with other logs using the same key. The message lambda runs only when it
 * must be compared or emitted.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.compose.runtime.MutableState
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

private fun logSettingsEntryAnimClear(settingsEntryAnimTargetRoute: MutableState<String?>) {
    val message = { "SettingsTab LaunchedEffect(Unit): CLEAR entryTarget (was=${settingsEntryAnimTargetRoute.value})" }
    // Rate-limited WARN log: once-key, every-Nth, sampling, burst, min-interval and dedup filters.
    run logging@{
        val level = AppLog.Level.WARN
        val opts = AppLog.Opts()
        val cfg = AppLog.cfg
        // Returns before any per-key state is created or touched when logging is off, the level is
        // too low, or the tag is toggled off.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("EntryAnim", level)) return@logging
        val now = System.currentTimeMillis()
        val key = opts.key ?: "EntryAnim:${level.name}"
        val state = AppLog.states[key] ?: run {
            val created = AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            // putIfAbsent returns the state that won a concurrent race, so every caller ends up
            // with one shared state.
            AppLog.states.putIfAbsent(key, created) ?: created
        }
        val onceKey = opts.onceKey
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@logging
        val everyNth = opts.everyNth
        // With everyNth 3, only calls whose counter reaches 3, 6, 9 pass; values below 1 act as 1.
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@logging
        val sample = opts.sample ?: cfg.sampling[level]
        // Sample values outside 0..1 skip this filter entirely.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@logging
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // With no tokens left, the decrement is undone so tokens stay at 0, and the call
            // counts as suppressed.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return@logging
            }
        }
        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            val msg = message()
            if (msg == AppLog.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                AppLog.emitWithState(level, "EntryAnim", opts, now, state, key, msg)
            }
        } else {
            AppLog.emitWithState(level, "EntryAnim", opts, now, state, key, message())
        }
    }
    // Runs whatever the logging outcome, because each early return leaves only the logging block.
    settingsEntryAnimTargetRoute.value = null
}
