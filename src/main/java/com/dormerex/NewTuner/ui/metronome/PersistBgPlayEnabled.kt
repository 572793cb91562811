/*
 * Writes the background-play flag to the view model's DataStore and, if the edit throws, logs the
 * failure through an inline copy of AppLog's error path. That path reads AppLog's shared config,
 * per-key state map, once-key set and last-message map, runs the event through several gates, and
 * calls emitWithState only when every gate passes. A rejected event simply returns from the
 * onFailure lambda.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.edit

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.logging.AppLog

import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Persists background play enabled state to the DataStore.
 *
 * @param model the metronome view model
 * @param enabled whether background play is enabled
 */
internal suspend fun persistBgPlayEnabled(
    model: MetronomeViewModel,
    enabled: Boolean
) {
    // runCatching keeps a failed DataStore write from reaching the caller, so the exception only
    // goes to the log below.
    runCatching {
        model.dataStore.edit { it[PrefKeys.METRONOME_BG_PLAY_ENABLED] = enabled }
    }.onFailure { e ->
        val tag = "MetronomeVM"
        val msg = "Failed to write bg flag to DataStore"
        val opts = AppLog.Opts(
            null, null, null, null, null,
            mapOf(
                "event" to "setBgPlayEnabled_failed",
                "enabled" to enabled
            ),
            e
        )
        val log = AppLog
        val level = AppLog.Level.ERROR
        val cfg = log.cfg
        // Error log filtered by once-key, every-Nth, sampling, burst, min-interval and dedup rules
        if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled(tag, level)) {
            val now = System.currentTimeMillis()
            // Without an explicit key, state is shared per tag and level, here
            // "MetronomeVM:ERROR".
            val key = opts.key ?: "$tag:${level.name}"
            val states: ConcurrentMap<String, AppLog.KeyState> = log.states
            val state = states.getOrPut(key) {
                AppLog.KeyState(
                    tokens = AtomicInteger(cfg.burstAllow),
                    windowStart = AtomicLong(now)
                )
            }
            val onceKey = opts.onceKey
            // add returns false for a once-key seen before, so that event is skipped for good.
            if (onceKey == null || AppLog.onceKeys.add(onceKey)) {
                val everyNth = opts.everyNth
                // maxOf(1, ...) keeps a zero or negative N from dividing by zero; with N = 3, only
                // counts 3, 6, 9 and so on pass.
                if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) {
                    return@onFailure
                }
                val sample = opts.sample ?: cfg.sampling[level]
                // A missing or out-of-range sample rate lets the event through, while 0.25 passes
                // about a quarter of events.
                if (sample == null || sample !in 0.0..1.0 || ThreadLocalRandom.current().nextDouble() <= sample) {
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        // With burstAllow 3, the first three events in a window take the tokens
                        // from 3 down to 0. The fourth reads 0, puts the token back and is counted
                        // as suppressed.
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@onFailure
                        }
                    }
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L &&
                        now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                        log.lastMsgMap[key] == msg
                    ) {
                        // The same message under the same key inside the dedup window is dropped,
                        // not repeated.
                        state.suppressed.incrementAndGet()
                    } else {
                        log.emitWithState(level, tag, opts, now, state, key, msg)
                    }
                }
            }
        }
    }
}
