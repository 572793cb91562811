/*
 * Logs one rate-limited INFO entry under tag DelAccVM, then sends the account deletion request
 * through model.memberApi.deleteMe and returns its BasicResp. The call carries the authorization
 * header, the device id and a DeleteMeReq holding the password. The log gate cannot block the
 * request, and nothing here catches a failure from deleteMe, so it reaches the caller.
 */
package com.dormerex.NewTuner.ui.settings

import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/** 记录日志后发起删除请求并返回服务端响应。 */
internal suspend fun deleteMeResponse(
    model: DeleteAccountViewModel,
    authorization: String,
    deviceId: String,
    password: String
): com.dormerex.NewTuner.data.remote.member.BasicResp {
    val opts = AppLog.Opts(extras = mapOf("k" to "da", "p" to "1N0"))
    val level = AppLog.Level.INFO
    val cfg = AppLog.cfg
    // 限流、采样与去重后输出日志
    run {
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("DelAccVM", level)) return@run
        val now = System.currentTimeMillis()
        // Without opts.key the key is DelAccVM:INFO. Its tokens and counters are therefore kept
        // apart from the DEBUG entries that share this tag.
        val key = opts.key ?: "DelAccVM:${level.name}"
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        val onceKey = opts.onceKey
        // When onceKeys.add returns false, the key was already recorded, so the once-only entry is
        // skipped.
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
        val everyNth = opts.everyNth
        if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) return@run
        val sample = opts.sample ?: cfg.sampling[level]
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@run
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            // Once the window has elapsed, the bucket refills to burstAllow before a token is
            // taken. For example, with burstWindowMs 1000 and 1200 ms since windowStart, the
            // refill happens.
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return@run
            }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // A call closer than minInterval to state.lastTs is only counted as suppressed.
        // opts.minIntervalMs takes precedence over the config default.
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            if (AppLog.lastMsgMap[key] == "DA1N0") {
                state.suppressed.incrementAndGet()
            } else {
                AppLog.emitWithState(level, "DelAccVM", opts, now, state, key, "DA1N0")
            }
        } else {
            AppLog.emitWithState(level, "DelAccVM", opts, now, state, key, "DA1N0")
        }
    }
    // Runs whether or not the entry was emitted. The password goes only into the request body, not
    // into the log extras.
    return model.memberApi.deleteMe(
        authHeader = authorization,
        deviceId = deviceId,
        body = com.dormerex.NewTuner.data.remote.member.DeleteMeReq(password = password)
    )
}
