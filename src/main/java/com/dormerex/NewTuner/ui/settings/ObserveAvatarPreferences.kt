/*
 * Mirrors the avatar remote URL and local path from the app DataStore into the view model's UI
 * state, logging only when a value changes. Each preferences snapshot is compared with the current
 * _ui value, and a copied state is assigned only if it differs, so unchanged snapshots neither
 * rewrite state nor log. The debug logger passes each message through a chain of filters over
 * shared AppLog per-key state before emitting.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * 订阅 DataStore：驱动 UI 展示远程/本地头像元数据。
 * 日志采用「变更时打点」模式，避免每次 DataStore 无变化也打日志。
 */
internal suspend fun MemberAvatarViewModel.observeAvatarPreferences(ctx: Application) {
    ctx.getAppDataStore().data.collect { prefs ->
        val url = prefs[PrefKeys.ACCOUNT_AVATAR_URL]
        val local = prefs[PrefKeys.AVATAR_LOCAL_PATH]
        var next = _ui.value
        // A missing URL keeps the previous remote URL rather than clearing it.
        if (url != null && url != next.avatarRemoteUrl) {
            next = next.copy(avatarRemoteUrl = url)
            logDebug { "md_avatar_ds_changed url=$url" }
        }
        // A null local path is applied, so a removed key clears it.
        if (local != next.avatarLocalPath) {
            next = next.copy(avatarLocalPath = local)
            logDebug { "md_avatar_ds_local_path_changed path=$local" }
        }
        if (next != _ui.value) {
            _ui.value = next
        }
    }
}

// DEBUG 日志：依次经过开关、once、everyNth、采样、突发限流、最小间隔与去重窗口的过滤
private fun logDebug(message: () -> String) {
    val level = AppLog.Level.DEBUG
    val opts = AppLog.Opts()
    val cfg = AppLog.cfg
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("MemberAvatarVM", level)) {
        return
    }
    val now = System.currentTimeMillis()
    val key = opts.key ?: "MemberAvatarVM:${level.name}"
    // The first call for a key starts with a full token bucket.
    val state = AppLog.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    val onceKey = opts.onceKey
    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) {
        return
    }
    val everyNth = opts.everyNth
    // For example, everyNth 3 emits on counts 3, 6, 9; maxOf guards zero or negative values.
    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) {
        return
    }
    val sample = opts.sample ?: cfg.sampling[level]
    // Values outside 0 to 1 disable sampling; 0.25 passes about a quarter.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) {
        return
    }
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // getAndDecrement returns the old count, so a third call with burstAllow 2 sees 0,
        // restores the token, and is suppressed.
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
        state.suppressed.incrementAndGet()
    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        val msg = message()
        if (msg == AppLog.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
        } else {
            AppLog.emitWithState(level, "MemberAvatarVM", opts, now, state, key, msg)
        }
    } else {
        AppLog.emitWithState(level, "MemberAvatarVM", opts, now, state, key, message())
    }
}
