/*
 * Checks whether the device clock can be trusted, and records a trusted wall-clock time in
 * DataStore. run first compares the persisted last-trusted seconds against the system clock. It
 * then fetches network time with a 1.5 s timeout and compares that with the local time too.
 * Network time, or local time when nothing was flagged, is written back, and the result holds the
 * flag and the server seconds. Every log line passes through emit, whose per-key rate-limit state
 * lives in AppLog and is shared across calls.
 */
package com.dormerex.NewTuner.utils

import android.content.Context
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max

/**
 * 可信时间校验器：
 * - 上次可信 vs 系统时钟（允许 -10min ~ +10 天，超出判异常，但仍能继续流程）
 * - 使用网络时间做服务器时间校验（允许 ±10min）
 * - 拿到网络时间则将其写入 DataStore 作为新的可信时间；否则未判异常时写入本地时间
 */
private class TrustedTimeVerifyAndPersist(
    private val context: Context
) {
    companion object {
        private const val TAG = "TrustedTime"
        /**
         * Applied to the absolute difference, so the network clock may be ahead or behind by up to
         * 10 minutes.
         */
        private const val NET_SKEW_LIMIT_MS  = 600_000L    // 10 分钟
        /**
         * Bounds only the negative side; the forward bound is the literal 864_000_000 ms in run
         * (10 days).
         */
        private const val PERS_CLK_OFF_LIMIT = 600_000L    // 10 分钟
    }

    suspend fun run(): TrustedTime.Result {
        val nowLocal = System.currentTimeMillis()
        emit(AppLog.Level.INFO, AppLog.Opts(minIntervalMs = 800L)) { "clk-check:start" }

        // A) last trusted vs system clock
        val last = runCatching {
            // Any read failure falls through to null and is treated the same as having no
            // persisted value.
            context.getAppDataStore().data.first()[PrefKeys.LAST_TRUSTED_WALLCLOCK_SEC]
        }.getOrNull()

        var flagged = false
        if (last != null) {
            // Stored in seconds; for example, last=1_000_000 and nowLocal=1_000_300_000 give
            // off=300_000 ms, which is in range.
            val lastMs = last * 1000L
            val off = nowLocal - lastMs
            val dir = TrustedTime.dir(off)
            val b = TrustedTime.bucket(off)
            // For example, off=-700_000 (clock 11.7 min behind the last trusted time) or 11 days
            // ahead sets flagged.
            if (off < -PERS_CLK_OFF_LIMIT || off > 864_000_000L) {
                flagged = true
                emit(AppLog.Level.WARN, AppLog.Opts()) { "clk-check:persisted oob dir=$dir bkt=$b" }
            } else {
                emit(AppLog.Level.DEBUG, AppLog.Opts(minIntervalMs = 1200L)) { "clk-check:persisted ok dir=$dir bkt=$b" }
            }
        } else {
            emit(AppLog.Level.INFO, AppLog.Opts()) { "clk-check:no-persisted" }
        }

        // B) network time (±10min), then write-back
        val serverMs = withTimeoutOrNull(1500) { TrustedTime.fetchServerEpochMs() }
        if (serverMs != null) {
            val skew = abs(serverMs - nowLocal)
            val b = TrustedTime.bucket(skew)
            if (skew > NET_SKEW_LIMIT_MS) {
                flagged = true
                emit(AppLog.Level.WARN, AppLog.Opts()) { "clk-check:net-skew oob bkt=$b" }
            } else {
                emit(AppLog.Level.DEBUG, AppLog.Opts(minIntervalMs = 1200L)) { "clk-check:net-skew ok bkt=$b" }
            }
            // Network time is persisted even when its skew was flagged.
            TrustedTime.saveTrustedSec(context, serverMs / 1000L)
            emit(AppLog.Level.INFO, AppLog.Opts(key = "persist:update", minIntervalMs = 60_000L)) { "clk:trusted updated" }
        } else {
            emit(AppLog.Level.INFO, AppLog.Opts()) { "clk-check:net-ts miss" }
            // With no network time, only part A can have set flagged, so a suspicious local clock
            // is never written back.
            if (!flagged) {
                TrustedTime.saveTrustedSec(context, nowLocal / 1000L)
                emit(AppLog.Level.DEBUG, AppLog.Opts(key = "persist:align-local", minIntervalMs = 60_000L)) { "clk:trusted align-local" }
            }
        }

        if (flagged) emit(AppLog.Level.WARN, AppLog.Opts()) { "clk-check:flagged" }
        else emit(AppLog.Level.DEBUG, AppLog.Opts()) { "clk-check:ok" }

        // The second field is null whenever network time was missed.
        return TrustedTime.Result(
            flagged,
            serverMs?.let { it / 1000L }
        )
    }

    // Rate-limited logging: level/toggle gate, once-key, every-nth, sampling, burst tokens, min interval, dedup.
    private inline fun emit(level: AppLog.Level, opts: AppLog.Opts, msg: () -> String) {
        val log = AppLog
        val cfg = log.cfg
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(TAG, level)) return
        val now = System.currentTimeMillis()
        val key = opts.key ?: "$TAG:${level.name}"
        // The state is created on first use of a key, so counters and tokens persist across run
        // calls.
        val state = log.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        // add returns false for an already seen key, so each onceKey logs at most once.
        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
        opts.everyNth?.let { n ->
            if (state.counter.incrementAndGet() % max(1, n) != 0) return
        }
        val sample = opts.sample ?: cfg.sampling[level]
        // A sample value outside [0,1] is ignored rather than rejected.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // The token is put back when empty, so the count does not drift below zero.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            // msg is built only here or at emit time, so suppressed calls never format text.
            val text = msg()
            if (text == log.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                log.emitWithState(level, TAG, opts, now, state, key, text)
            }
        } else {
            log.emitWithState(level, TAG, opts, now, state, key, msg())
        }
    }
}
