/*
 * Turns the stored JSON text of cent offsets into a list of exactly 12 strings, falling back to
 * twelve "0" entries. A parse exception takes the failure path, which writes a warning under the
 * TemperamentPage tag using AppLog's enable, level, toggle, once, every-nth, sampling, burst,
 * interval and dedup rules, inline.
 */
package com.dormerex.NewTuner.ui.settings

import com.dormerex.NewTuner.logging.AppLog
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * 解析音分偏移存储
 *
 * @param rawOffsetsStr 原始音分偏移, 可空（为空、解析失败或数量不为 12 时返回 12 个 "0"）
 * @return 音分偏移
 */
suspend fun parseTemperamentOffsets(
    rawOffsetsStr: String?,
): List<String> {
    return runCatching {
        if (rawOffsetsStr != null) {
            val decoded = Json.decodeFromString(ListSerializer(String.serializer()), rawOffsetsStr)
            // A valid list of the wrong length falls back to zeros without logging, e.g. 11
            // entries gives twelve "0".
            if (decoded.size == 12) decoded else List(12) { "0" }
        } else {
            List(12) { "0" }
        }
    }.onFailure { e ->
        val message = { "Failed to parse CENTS_OFFSETS: ${e.message}" }
        val level = AppLog.Level.WARN
        val opts = AppLog.Opts()
        val cfg = AppLog.cfg
        // 按 AppLog 的开关、采样、限流与去重规则输出警告
        run log@{
            if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
                !cfg.toggleProvider.enabled("TemperamentPage", level)
            ) return@log
            val now = System.currentTimeMillis()
            // With default Opts the key resolves to "TemperamentPage:WARN", so all such warnings
            // share one throttle state.
            val key = opts.key ?: "TemperamentPage:${level.name}"
            val states = AppLog.states
            // putIfAbsent makes concurrent first callers share one state object; a losing caller
            // uses the stored one.
            val state = states[key] ?: AppLog.KeyState(
                tokens = AtomicInteger(cfg.burstAllow),
                windowStart = AtomicLong(now),
            ).let { created -> states.putIfAbsent(key, created) ?: created }
            val onceKey = opts.onceKey
            if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@log
            val everyNth = opts.everyNth
            // maxOf guards zero or negative values; everyNth 3 lets only the 3rd, 6th, … calls
            // through.
            if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@log
            val sample = opts.sample ?: cfg.sampling[level]
            // Sample values outside 0..1 are ignored rather than treated as always or never.
            if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                ThreadLocalRandom.current().nextDouble() > sample
            ) return@log
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(now)
                    state.tokens.set(cfg.burstAllow)
                }
                // Token bucket: with burstAllow 5, five warnings pass per window and the sixth
                // restores the count to zero and is counted as suppressed.
                if (state.tokens.getAndDecrement() <= 0) {
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return@log
                }
            }
            val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                state.suppressed.incrementAndGet()
            } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                // The message is built only when dedup needs to compare it or it is emitted.
                val msg = message()
                if (msg == AppLog.lastMsgMap[key]) {
                    state.suppressed.incrementAndGet()
                } else {
                    AppLog.emitWithState(level, "TemperamentPage", opts, now, state, key, msg)
                }
            } else {
                AppLog.emitWithState(level, "TemperamentPage", opts, now, state, key, message())
            }
        }
    }.getOrElse {
        // onFailure passes the failure on, so any parse exception ends here with zeros.
        List(12) { "0" }
    }
}
