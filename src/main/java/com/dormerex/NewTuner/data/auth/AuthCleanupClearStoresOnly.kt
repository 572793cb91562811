/*
 * Clears the stored profile and tokens on the IO dispatcher and logs each stage through a local
 * helper that applies AppLog's configured gates before emitting. clearStoresOnly logs a start
 * entry, clears the profile store and then the token store, and logs success. Any throwable is
 * logged at WARN with its message and then rethrown. logAuth keeps per-key counters in the shared
 * AppLog.states map and once-keys in AppLog.onceKeys, so its gating carries across calls.
 */
package com.dormerex.NewTuner.data.auth

import android.content.Context
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

internal suspend fun clearStoresOnly(context: Context) {
    withContext(Dispatchers.IO) {
        logAuth(AppLog.Level.INFO, AuthCleanup.opts("S0:start"), "s0 begin")
        try {
            // Profile data is cleared first, so if this throws, the token store is left untouched.
            ProfileStore.getInstance(context).clear()
            TokenStore(context).clear()
            logAuth(AppLog.Level.INFO, AuthCleanup.opts("S0:ok"), "s0 ok")
        } catch (t: Throwable) {
            logAuth(AppLog.Level.WARN, AuthCleanup.opts("S0:err", mapOf("why" to (t.message ?: "-"))), "s0 err")
            // Rethrown after logging so the caller still sees the failure.
            throw t
        }
    }
}

// Gated logging under the "AuthCleanup" tag: once-keys, every-nth, sampling, burst limit, min interval and dedup.
private fun logAuth(level: AppLog.Level, opts: AppLog.Opts, msg: String) {
    val log = AppLog
    val cfg = log.cfg
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("AuthCleanup", level)) return
    val now = System.currentTimeMillis()
    // Without an explicit key, every entry at one level shares a single state, for example
    // "AuthCleanup:INFO".
    val key = opts.key ?: "AuthCleanup:${level.name}"
    val state = log.states.getOrPut(key) {
        // A new key starts with a full burst allowance and a window that begins now.
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    opts.onceKey?.let {
        if (!AppLog.onceKeys.add(it)) return
    }
    opts.everyNth?.let {
        // max(1, it) prevents division by zero; with everyNth = 3, only the 3rd, 6th and 9th calls
        // pass.
        if (state.counter.incrementAndGet() % max(1, it) != 0) return
    }
    val sample = opts.sample ?: cfg.sampling[level]
    // A sample outside 0..1 is ignored; with 0.25, about one call in four passes.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // getAndDecrement returns the value before the decrement, so with burstAllow = 5 the first
        // five calls in a window pass. The sixth sees 0, restores the token and is counted as
        // suppressed.
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
        state.suppressed.incrementAndGet()
        return
    }
    // Identical text for the same key within the dedup window is dropped; the bound is inclusive.
    if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
        msg == log.lastMsgMap[key]
    ) {
        state.suppressed.incrementAndGet()
        return
    }
    log.emitWithState(level, "AuthCleanup", opts, now, state, key, msg)
}
