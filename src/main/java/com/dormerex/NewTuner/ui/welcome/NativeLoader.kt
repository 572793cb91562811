/*
 * Loads a native library behind a single compare-and-set flag, and first writes one INFO log line
 * gated by AppLog's configuration. The gate checks, in order: the enable and level switches, an
 * optional once key, every-Nth counting, sampling, a burst token bucket, a minimum interval and
 * duplicate-message suppression. A suppressed log never stops the load.
 */
package com.dormerex.NewTuner.ui.welcome

import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

// 统一原生库加载、防重入
internal object NativeLoader {
    private val loaded = AtomicBoolean(false)
    fun ensureLoaded(libName: String) {
        // The flag is shared by all library names, so after the first call, any later call with
        // any libName does nothing.
        if (loaded.compareAndSet(false, true)) {
            val tag = "WelcomeScreen"
            val level = AppLog.Level.INFO
            val opts = AppLog.Opts(key = "NativeLoader.$libName")
            val cfg = AppLog.cfg
            // 按 AppLog 的开关、采样、限流与去重规则记录日志
            run log@{
                if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return@log
                val now = System.currentTimeMillis()
                val key = opts.key ?: "$tag:${level.name}"
                // Per-key state is created on first use with a full bucket of burstAllow tokens.
                val state = AppLog.states.getOrPut(key) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@log }
                opts.everyNth?.let { n ->
                    if (state.counter.incrementAndGet() % maxOf(1, n) != 0) return@log
                }
                val sample = opts.sample ?: cfg.sampling[level]
                // A sample outside 0..1 is ignored; otherwise, for example, 0.25 lets about a
                // quarter of calls through.
                if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                    ThreadLocalRandom.current().nextDouble() > sample
                ) return@log
                if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                    if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                        state.windowStart.set(now)
                        state.tokens.set(cfg.burstAllow)
                    }
                    // Taking a token below zero is undone and counted as suppressed. For example,
                    // a burstAllow of 3 lets three logs through per window.
                    if (state.tokens.getAndDecrement() <= 0) {
                        state.tokens.incrementAndGet()
                        state.suppressed.incrementAndGet()
                        return@log
                    }
                }
                val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                val msg = "Native library loaded: $libName"
                if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                    state.suppressed.incrementAndGet()
                } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                    msg == AppLog.lastMsgMap[key]
                ) {
                    state.suppressed.incrementAndGet()
                } else {
                    AppLog.emitWithState(level, tag, opts, now, state, key, msg)
                }
            }
            // Runs whether or not the log was emitted, because return@log only leaves the run
            // block.
            System.loadLibrary(libName)
        }
    }
}
