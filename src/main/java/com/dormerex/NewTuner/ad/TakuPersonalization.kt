/*
 * Reads the stored personalized-recommendation preference and passes it to ATSDK as a
 * personalized-ad status, then logs the outcome through local filtering that mirrors AppLog's.
 * readEnabled and apply are independent: a caller reads the flag from the app DataStore and then
 * hands it to apply. log reads and updates AppLog's global state (states, onceKeys, lastMsgMap),
 * so its counters and dedup are shared with other AppLog users whenever their keys match.
 */
package com.dormerex.NewTuner.ad

import android.content.Context
import com.anythink.core.api.ATSDK
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.flow.first
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

object TakuPersonalization {
    private const val TAG = "TakuPersonalization"

    /**
     * Suspends until the DataStore emits its first snapshot, and a missing key defaults to true.
     * Only the key lookup sits inside runCatching, so a failure from data.first() reaches the
     * caller.
     */
    suspend fun readEnabled(ctx: Context): Boolean {
        val prefs = ctx.applicationContext.getAppDataStore().data.first()
        return runCatching {
            prefs[PrefKeys.PERSONALIZED_RECOMMENDATION_ENABLED] ?: true
        }.getOrDefault(true)
    }

    fun apply(enabled: Boolean) {
        // 1 = personalized ads allowed, 2 = not allowed
        val status = if (enabled) {
            1
        } else {
            2
        }
        // An SDK failure is logged as WARN and swallowed, not rethrown.
        runCatching {
            ATSDK.setPersonalizedAdStatus(status)
        }.onSuccess {
            log(AppLog.Level.INFO, AppLog.Opts()) { "apply personalized: enabled=$enabled status=$status" }
        }.onFailure {
            log(AppLog.Level.WARN, AppLog.Opts(throwable = it)) {
                "apply personalized failed: enabled=$enabled"
            }
        }
    }

    // Applies AppLog's filtering (once keys, every-nth, sampling, burst limit, min interval, dedup) before emitting.
    private fun log(level: AppLog.Level, opts: AppLog.Opts, msg: () -> String) {
        val cfg = AppLog.cfg
        // The global gates run before any state is touched, so filtered-out levels never create a
        // per-key entry.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(TAG, level)) return
        val now = System.currentTimeMillis()
        val key = opts.key ?: "$TAG:${level.name}"
        // A new key starts with a full burst of tokens and a window that begins now.
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        val onceKey = opts.onceKey
        // onceKey is global across keys, so a repeated onceKey returns here even at a different
        // level.
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
        val everyNth = opts.everyNth
        // Example: with everyNth = 3, calls 3, 6, 9 and so on pass for this key. Values below 1
        // act as 1, which passes every call.
        if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) return
        val sample = opts.sample ?: cfg.sampling[level]
        // A sample outside 0..1 turns sampling off. With 0.25, about one call in four passes.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            // Fixed window: once burstWindowMs has elapsed since windowStart, tokens are refilled
            // to burstAllow.
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // If no token was left, the decrement is undone so tokens stays at 0, and the call
            // counts as suppressed.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }
        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // A call closer than minIntervalMs to lastTs is counted as suppressed without building its
        // text.
        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            val text = msg()
            if (text == AppLog.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                AppLog.emitWithState(level, TAG, opts, now, state, key, text)
            }
        } else {
            // The branches are exclusive, so msg is evaluated at most once per call.
            AppLog.emitWithState(level, TAG, opts, now, state, key, msg())
        }
    }
}
