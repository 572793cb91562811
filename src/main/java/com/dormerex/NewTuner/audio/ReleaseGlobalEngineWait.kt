/*
 * Waits a bounded time for an old render job to finish before shutdown continues, and reports a
 * timeout or failure through a local warning logger. That logger reads the shared AppLog config
 * and per-key state. It then applies, in order, the enable and level gate, once-only keys,
 * every-Nth counting, random sampling, a token burst limit, a minimum interval and same-message
 * dedup before it emits.
 */
package com.dormerex.NewTuner.audio

import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * 释放全局引擎前，最多等待 500ms 让旧渲染任务结束；
 * 超时或出错只记一条警告，然后继续关闭。
 */
internal suspend fun releaseGlobalEngineWait(oldRenderJob: Job) {
    try {
        // withTimeout cancels only this join, not oldRenderJob itself, so after a timeout the old
        // job may still be running while shutdown goes on.
        withTimeout(500) { oldRenderJob.join() }
    } catch (_: TimeoutCancellationException) {
        logWarn("Sf3SynthGlobal") { "wait render loop end timeout, proceed shutdown anyway" }
    } catch (t: Throwable) {
        // Any other error is logged with its message and swallowed, so the caller still proceeds.
        logWarn("Sf3SynthGlobal") { "wait render loop end error: ${t.message}" }
    }
}

/** WARN 级日志：开关、采样、突发限流、最小间隔与去重都按 AppLog 配置处理 */
private fun logWarn(tag: String, message: () -> String) {
    val level = AppLog.Level.WARN
    val opts = AppLog.Opts()
    val cfg = AppLog.cfg
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return

    val now = System.currentTimeMillis()
    // Without an explicit opts key, state is shared per tag and level, for example
    // "Sf3SynthGlobal:WARN".
    val key = opts.key ?: "$tag:${level.name}"
    val state = AppLog.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }

    val onceKey = opts.onceKey
    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return

    val everyNth = opts.everyNth
    // The counter is bumped only when everyNth is set; with everyNth 3, calls 3, 6, 9 pass, and
    // max keeps zero or negative values from dividing by zero.
    if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) return

    val sample = opts.sample ?: cfg.sampling[level]
    // Sampling applies only to a value within [0,1]; with 0.2, roughly one call in five passes.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return

    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // getAndDecrement takes a token, and when none was left the increment undoes the drop
        // below zero and the call counts as suppressed; burstAllow 5 lets five warnings through
        // per window.
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }

    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    // The interval check takes priority over dedup, and message() is built only on branches that
    // may emit.
    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
        state.suppressed.incrementAndGet()
    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        val msg = message()
        // A message equal to the last one stored for this key inside the dedup window is counted
        // as suppressed instead of emitted.
        if (msg == AppLog.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
        } else {
            AppLog.emitWithState(level, tag, opts, now, state, key, msg)
        }
    } else {
        AppLog.emitWithState(level, tag, opts, now, state, key, message())
    }
}
