/*
 * Logs a DEBUG breadcrumb under TunerLayout, then forwards the decision size to
 * TunerViewModel.updateLayout. The log goes through the same AppLog gate sequence as the other
 * layout logs but at DEBUG level. With a null opts.key, its KeyState key is TunerLayout:DEBUG,
 * separate from the INFO decision log.
 */
package com.dormerex.NewTuner.utils

import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.tuner.TunerViewModel
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Single-layout update path ▸ Breadcrumb + call through.
 */
fun updateSingleLayoutWithLog(vm: TunerViewModel, lastDecisionWidthDp: Float, lastDecisionHeightDp: Float) {
    // Every gate exits only this run block, so a dropped log never skips the layout update below.
    run logging@{
        val level = AppLog.Level.DEBUG
        val tag = "TunerLayout"
        val opts = AppLog.Opts(minIntervalMs = 500)
        val cfg = AppLog.cfg
        // If minLevel is above DEBUG, the breadcrumb is filtered out here, before any key state is
        // created.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return@logging
        val now = System.currentTimeMillis()
        val key = opts.key ?: "$tag:${level.name}"
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        val onceKey = opts.onceKey
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@logging
        val everyNth = opts.everyNth
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@logging
        val sample = opts.sample ?: cfg.sampling[level]
        // Sampling falls back to the config entry for DEBUG when the options give no sample.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@logging
        // Burst token bucket: refill after the window expires, suppress when empty
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return@logging
            }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // If the last recorded emit was 300 ms ago, 300 < 500 and this breadcrumb is dropped.
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
            return@logging
        }
        val msg = "updateLayout(single) bw=$lastDecisionWidthDp, bh=$lastDecisionHeightDp"
        // Identical message within the dedup window is suppressed
        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && msg == AppLog.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
            return@logging
        }
        AppLog.emitWithState(level, tag, opts, now, state, key, msg)
    }
    vm.updateLayout(lastDecisionWidthDp, lastDecisionHeightDp)
}
