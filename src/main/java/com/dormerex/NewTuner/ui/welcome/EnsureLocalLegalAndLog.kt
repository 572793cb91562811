/*
 * Makes sure the bundled legal files exist when the bundled version is the one to show. On failure
 * it runs AppLog's warning throttle inline, in order: enable checks, once-key, every-Nth,
 * sampling, token bucket, minimum interval and dedup. Only then does it emit through
 * emitWithState, sharing per-key state with AppLog.
 */
package com.dormerex.NewTuner.ui.welcome

import android.content.Context

import com.dormerex.NewTuner.logging.AppLog

import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** 本地内置版本与待展示版本一致时，确保本地文件就绪；失败时按限流规则输出警告日志 */
internal fun ensureLocalLegalAndLog(ctx: Context, verToShow: Int?) {
    val localVer = LocalLegalVersionResolver.get(ctx) ?: return
    if (localVer != verToShow) return

    runCatching { ensureLocalLegalFiles(ctx, localVer) }.onFailure { e ->
        val log = AppLog
        val opts = AppLog.Opts(throwable = e)
        val level = AppLog.Level.WARN
        val tag = "WelcomeLegal"
        val cfg = log.cfg
        // Disabled logging, a level below the minimum or a tag toggled off returns before any
        // per-key state is created.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) {
            return@onFailure
        }
        val now = System.currentTimeMillis()
        val key = opts.key ?: "$tag:${level.name}"
        val state = log.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }

        // 每个 onceKey 只输出一次
        val onceKey = opts.onceKey
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@onFailure

        // 每 N 次输出一次
        val everyNth = opts.everyNth
        // maxOf guards against zero or negative N; with N=3 only the third, sixth and later
        // multiples pass.
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@onFailure

        // 按采样率丢弃
        val sample = opts.sample ?: cfg.sampling[level]
        // Samples outside 0..1 disable sampling; 0.25 keeps roughly one failure in four.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) {
            return@onFailure
        }

        // 突发窗口内的令牌桶限流
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // getAndDecrement returns the old count, and on an empty bucket the increment undoes
            // the decrement so tokens rest at zero; with burstAllow 3, the fourth failure in one
            // window is suppressed.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return@onFailure
            }
        }

        // 最小输出间隔
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
            return@onFailure
        }

        // 去重窗口内相同消息不重复输出
        val msg = "ensureLocalLegalFiles failed: ${e.message}"
        // Suppresses only when this text equals the last message stored under the same key within
        // the window.
        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && msg == log.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
            return@onFailure
        }
        log.emitWithState(level, tag, opts, now, state, key, msg)
    }
}
