/*
 * Logs the inputs of a one-pane or two-pane layout decision under TunerLayout at INFO, passing the
 * message through AppLog's throttling gates before AppLog.emitWithState. When opts.key is null,
 * the key is TunerLayout:INFO, so every call shares one KeyState and counts against the same burst
 * bucket, interval and dedup history.
 */
package com.dormerex.NewTuner.utils

import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

// 记录布局判定的各项输入（节流后输出到 TunerLayout）
fun logLayoutDecision(
    isTwoPane: Boolean,
    mustTwoPane: Boolean,
    twoPaneCandidate: Boolean,
    ratio: Float,
    allowTwoPaneByAspect: Boolean,
    decisionWidth: Float,
    decisionHeight: Float,
    fold: FoldState,
    bypassAspectGateForSeparating: Boolean
) {
    val level = AppLog.Level.INFO
    val tag = "TunerLayout"
    val opts = AppLog.Opts(minIntervalMs = 1200)
    val cfg = AppLog.cfg
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return
    val now = System.currentTimeMillis()
    val key = opts.key ?: "$tag:${level.name}"
    // getOrPut creates the state on first use with a full token bucket and a burst window starting
    // now.
    val state = AppLog.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    val onceKey = opts.onceKey
    // If the once-key has already been seen, add returns false, so a message with that key is
    // emitted at most once.
    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
    val everyNth = opts.everyNth
    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return
    val sample = opts.sample ?: cfg.sampling[level]
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    // 突发令牌桶：窗口到期后补满令牌，令牌耗尽则抑制
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    // At 1200 ms, a decision 700 ms after the last recorded timestamp is dropped and counted as
    // suppressed.
    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
        state.suppressed.incrementAndGet()
        return
    }
    val msg = "layout decision: isTwoPane=$isTwoPane, must=$mustTwoPane, candidate=$twoPaneCandidate, " +
            "ratio=$ratio allowByAspect=$allowTwoPaneByAspect, decision=$decisionWidth" +
            "x$decisionHeight" + "dp, fold=${fold.isFoldDevice}/${fold.isSeparating}" +
            "/${fold.hingeOrientation}, bypassAspect=$bypassAspectGateForSeparating"
    // 去重窗口内与上一条相同的消息不再输出
    if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && msg == AppLog.lastMsgMap[key]) {
        state.suppressed.incrementAndGet()
        return
    }
    AppLog.emitWithState(level, tag, opts, now, state, key, msg)
}
