/*
 * Writes one heatmap column through the view model's ByteBuffer path and, if that throws anything,
 * writes the IntArray pixels instead. Before that fallback write, a WARN message goes through a
 * chain of filters that read AppLog's shared config and per-key state: enable and level checks,
 * once-key, sampling, token bucket, minimum interval and dedup. A filter that rejects the message
 * only skips logging, never the fallback write.
 */
package com.dormerex.NewTuner.ui.components

import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.tuner.TunerViewModel
import java.nio.ByteBuffer
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * 写热图一列（优先 ByteBuffer），失败时回退到 IntArray
 *
 * - 首选：直接写 ByteBuffer
 * - 兜底：IntArray
 * - 日志：记录回退原因
 */
internal fun writeHeatmapColumnWithFallback(
    vm: TunerViewModel,
    byteBuf: ByteBuffer,
    tag: String,
    pixels: IntArray
) {
    try {
        // 首选：直接写 ByteBuffer
        vm.writeHeatmapColumnBuffer(byteBuf)
    } catch (t: Throwable) {
        // 打日志：记录回退（按开关、采样、限流、去重过滤后再输出）
        val msg = "writeHeatmapColumnBuffer failed; fallback to IntArray"
        val opts = AppLog.Opts(
            throwable = t,
            onceKey = "heatmap:buffer-write-fallback"
        )
        val level = AppLog.Level.WARN
        val cfg = AppLog.cfg
        run {
            if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return@run
            val now = System.currentTimeMillis()
            val key = opts.key ?: "$tag:${level.name}"
            val state = AppLog.states.getOrPut(key) {
                AppLog.KeyState(
                    tokens = AtomicInteger(cfg.burstAllow),
                    windowStart = AtomicLong(now)
                )
            }

            // 只输出一次
            val onceKey = opts.onceKey
            // onceKeys is shared, so once this key has been added, later failures in the process
            // never log again; the filters below only matter for that first attempt.
            if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run

            // 每 N 次输出一次
            opts.everyNth?.let { n ->
                if (state.counter.incrementAndGet() % maxOf(1, n) != 0) return@run
            }

            // 采样
            val sample = opts.sample ?: cfg.sampling[level]
            // A sample outside 0..1 disables sampling; e.g. 0.25 lets roughly one message in four
            // through.
            if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                ThreadLocalRandom.current().nextDouble() > sample
            ) return@run

            // 突发限流（令牌桶）
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(now)
                    state.tokens.set(cfg.burstAllow)
                }
                // getAndDecrement takes a token; at zero it is restored and counted as suppressed,
                // e.g. burstAllow 3 passes three messages per window and blocks the fourth.
                if (state.tokens.getAndDecrement() <= 0) {
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return@run
                }
            }

            // 最小间隔 / 相同消息去重
            val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            // A message within minIntervalMs of this key's last log is suppressed; otherwise the
            // identical message within dedupWindowMs is also suppressed.
            if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                state.suppressed.incrementAndGet()
            } else if (cfg.dedupWindowMs > 0L &&
                now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                AppLog.lastMsgMap[key] == msg
            ) {
                state.suppressed.incrementAndGet()
            } else {
                AppLog.emitWithState(level, tag, opts, now, state, key, msg)
            }
        }

        // 兜底：IntArray
        vm.writeHeatmapColumn(pixels)
    }
}
