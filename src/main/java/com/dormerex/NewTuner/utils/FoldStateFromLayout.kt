/*
 * Turns a WindowLayoutInfo into a FoldState and publishes it through the producer's value, logging
 * under TunerFold only when the new state differs from the current one. The log block runs
 * AppLog's gates in a fixed order (enable, level and toggle, once-key, every-Nth, sampling, burst
 * bucket, minimum interval, dedup), and any failing gate drops the message without touching the
 * state update.
 */
package com.dormerex.NewTuner.utils

import androidx.compose.runtime.ProduceStateScope
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Compute FoldState from foldable events via ProduceStateScope; the change is logged only when the state differs.
 */
fun ProduceStateScope<FoldState>.foldStateFromLayout(info: WindowLayoutInfo) {
    val features = info.displayFeatures.filterIsInstance<FoldingFeature>()
    val foldingFeature = features.firstOrNull()
    val isFold = foldingFeature != null
    // Separation is checked across every folding feature, while the hinge orientation comes only
    // from the first one.
    val isSep = features.any { it.isSeparating }
    val hinge = foldingFeature?.orientation   // null 表示无折叠特征
    val newState = FoldState(isFold, isSep, hinge)
    if (newState != value) {
        // The labelled run lets each gate drop the message with return@logging and still reach the
        // value assignment below.
        run logging@{
            val level = AppLog.Level.INFO
            val tag = "TunerFold"
            val opts = AppLog.Opts(minIntervalMs = 800)
            val cfg = AppLog.cfg
            if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return@logging
            val now = System.currentTimeMillis()
            val key = opts.key ?: "$tag:${level.name}"
            val state = AppLog.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@logging
            val everyNth = opts.everyNth
            // With everyNth = 3, counter values 1 and 2 are dropped and 3 passes; maxOf keeps a
            // zero or negative N from dividing by zero.
            if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@logging
            val sample = opts.sample ?: cfg.sampling[level]
            if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@logging
            // Burst token bucket: refill after the window expires, suppress when empty
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(now)
                    state.tokens.set(cfg.burstAllow)
                }
                // With burstAllow 5, reads from 5 down to 1 pass; the sixth read returns 0, and
                // the increment puts the counter back to 0 instead of leaving it at -1.
                if (state.tokens.getAndDecrement() <= 0) {
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return@logging
                }
            }
            val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            // The 800 ms option overrides the config default: a last timestamp of 1000 and now of
            // 1500 gives 500 < 800, so the message is suppressed.
            if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                state.suppressed.incrementAndGet()
                return@logging
            }
            val msg = "fold change: isFold=${newState.isFoldDevice}, separating=${newState.isSeparating}, hinge=${newState.hingeOrientation}"
            // Identical message within the dedup window is suppressed
            if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && msg == AppLog.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
                return@logging
            }
            AppLog.emitWithState(level, tag, opts, now, state, key, msg)
        }
    }
    value = newState
}
