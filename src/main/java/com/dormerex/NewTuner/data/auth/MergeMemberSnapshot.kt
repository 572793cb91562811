/*
 * Logs a debug record for a member-snapshot update and then writes the seven member fields to
 * prefs in one edit, all on the IO dispatcher. The log block runs a series of gates in a fixed
 * order: level and toggle, once key, every-Nth counter, sampling, burst tokens, minimum interval,
 * and duplicate message. The first gate that fails returns from the block. Per-key counters live
 * in the shared AppLog.states map, so concurrent callers share one KeyState. Whatever the log
 * block decides, the prefs edit that follows always runs.
 */
package com.dormerex.NewTuner.data.auth

import androidx.core.content.edit
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ========================================================
// ✅ 会员快照合并（可空字段：不覆盖）
// ========================================================
suspend fun ProfileStore.mergeMember(
    username: String?,
    email: String?,
    nickname: String?,
    phone: String?,
    avatarUrl: String?,
    vipLevel: Int?,
    vipEndAtMs: Long?
): Unit = withContext(Dispatchers.IO) {
    val tag = "ProfileStore.Member"
    val msg = "mergeMember(): merging member snapshot (server source of truth)"
    val opts = AppLog.Opts(
        everyNth = 5,
        extras = mapOf(
            "updateUsername" to (username != null),
            "updateEmail" to (email != null),
            "updateNickname" to (nickname != null),
            "updatePhone" to (phone != null),
            "updateAvatar" to (avatarUrl != null),
            "updateVipLevel" to (vipLevel != null),
            "updateVipEnd" to (vipEndAtMs != null)
        )
    )
    val level = AppLog.Level.DEBUG
    val cfg = AppLog.cfg

    // 日志：开关、once、每 N 次、采样、突发限流、最小间隔、去重
    run log@{
        // If this first gate fails, the call returns before any KeyState is created or counted.
        if (!(cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled(tag, level))) return@log

        val now = System.currentTimeMillis()
        // opts.key is not set here, so the key is "ProfileStore.Member:DEBUG".
        val stateKey = opts.key ?: "$tag:${level.name}"
        val states: ConcurrentMap<String, AppLog.KeyState> = AppLog.states
        val state = states[stateKey] ?: run {
            val created = AppLog.KeyState(
                tokens = AtomicInteger(cfg.burstAllow),
                windowStart = AtomicLong(now)
            )
            // If another thread inserted a KeyState first, putIfAbsent returns that one and the
            // new instance is dropped, so every caller works on the same counters.
            states.putIfAbsent(stateKey, created) ?: created
        }

        val onceKey = opts.onceKey
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@log

        val everyNth = opts.everyNth
        // With everyNth = 5 only calls 5, 10, 15 and so on pass. The counter still advances for
        // calls that later gates drop. maxOf turns 0 or a negative value into 1, which lets every
        // call through.
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@log

        val sample = opts.sample ?: cfg.sampling[level]
        // A sample value outside 0..1 is ignored. With 0.25, a call passes only when the random
        // draw is at most 0.25.
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) return@log

        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // getAndDecrement returns the old count. With burstAllow = 3, calls take tokens 3, 2
            // and 1. The fourth call sees 0 and puts the token back so the count does not drift
            // negative, then counts as suppressed.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return@log
            }
        }

        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
            state.suppressed.incrementAndGet()
            return@log
        }

        // msg never changes, so any repeat inside the dedup window is dropped once lastMsgMap
        // holds it for this key.
        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
            msg == AppLog.lastMsgMap[stateKey]
        ) {
            state.suppressed.incrementAndGet()
            return@log
        }

        AppLog.emitWithState(level, tag, opts, now, state, stateKey, msg)
    }

    // The androidx edit helper applies the changes by default, so all seven keys go in one
    // asynchronous transaction.
    prefs.edit {
        putStringFromServer("mb_username", username)
        putStringFromServer("mb_email", email)
        putStringFromServer("mb_nickname", nickname)
        putStringFromServer("mb_phone", phone)
        putStringFromServer("mb_avatar", avatarUrl)

        // The VIP fields go through the typed int and long variants rather than being stored as
        // strings.
        putIntFromServer("mb_vip_level", vipLevel)
        putLongFromServer("mb_vip_end_ms", vipEndAtMs)
    }
}
