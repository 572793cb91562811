/*
 * Writes the session's total time and bar count to DataStore, logs the outcome through a local
 * rate limiter, then resets the in-memory playback counters. The limiter reads its configuration
 * and per-key state from AppLog and reaches emitWithState only if the gates in front of it let the
 * line through. They run in order: enabled, level and tag toggle; once-key; every-nth; sampling;
 * burst bucket; then either minimum interval or duplicate message.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** Persist the active timing statistics into DataStore. */
internal suspend fun persistPlaybackCounters(
    model: MetronomeViewModel,
    reason: StopReason,
    totalTimeMs: Long,
    totalBars: Int,
) {
    // Any exception from the edit is caught here, so logging and the reset below still run.
    runCatching {
        model.dataStore.edit { prefs ->
            writePlaybackCounters(prefs, totalTimeMs, totalBars)
        }
    }.onSuccess {
        logThrottled(
            AppLog.Level.INFO,
            "MetronomeVM",
            "Playback counters persisted",
            AppLog.Opts(
                extras = mapOf(
                    "event" to "persist_playback_counters_ok",
                    "reason" to reason.name,
                    "totalTimeMs" to totalTimeMs,
                    "totalBars" to totalBars,
                ),
            ),
        )
    }.onFailure { error ->
        logThrottled(
            AppLog.Level.ERROR,
            "MetronomeVM",
            "Failed to persist playback counters",
            AppLog.Opts(
                extras = mapOf(
                    "event" to "persist_playback_counters_failed",
                    "reason" to reason.name,
                ),
                throwable = error,
            ),
        )
    }
    // Runs after either outcome, so the next session starts from a fresh PlaybackMem even if the
    // write failed.
    model.playbackLocalMem.value = MetronomeViewModel.PlaybackMem()
}

/** Emit a log line subject to the once-key, every-nth, sampling, burst, interval and dedup limits. */
private fun logThrottled(
    level: AppLog.Level,
    tag: String,
    message: String,
    opts: AppLog.Opts,
) {
    val log = AppLog
    val cfg = log.cfg
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return
    val now = System.currentTimeMillis()
    // Without an explicit key, throttling state is shared per tag and level, for example
    // "MetronomeVM:INFO".
    val key = opts.key ?: "$tag:${level.name}"
    val state = log.states.getOrPut(key) {
        // A key seen for the first time starts with a full burst bucket and its window opening
        // now.
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    val onceKey = opts.onceKey
    // add returns false when the key is already present, so a once-key line is emitted at most
    // once while onceKeys holds it.
    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
    val everyNth = opts.everyNth
    // With everyNth = 3, only the 3rd, 6th and 9th calls pass; values below 1 are treated as 1.
    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return
    val sample = opts.sample ?: cfg.sampling[level]
    // A sample of 0.25 lets about a quarter through; values outside 0..1 turn sampling off.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        // Refill the burst bucket once its window has elapsed
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // getAndDecrement returns the old value; if the bucket was already empty, the decrement is
        // undone and the line counted as suppressed.
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
        state.suppressed.incrementAndGet()
    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        // Inside the dedup window, only text identical to the last message for this key is
        // dropped; different text is emitted.
        if (message == log.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
        } else {
            log.emitWithState(level, tag, opts, now, state, key, message)
        }
    } else {
        log.emitWithState(level, tag, opts, now, state, key, message)
    }
}
