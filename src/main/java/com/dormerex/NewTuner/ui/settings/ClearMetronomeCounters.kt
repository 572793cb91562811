/*
 * Applies the clearMetronomeCounterPrefs edit to the app DataStore, then runs AppLog's filtering
 * inline against its shared config and per-key state before emitting one INFO log, and finally
 * shows a toast and closes the dialog. Returning from the log block only skips the logging, never
 * the toast or the dialog update.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * 清除所有计数器，记录日志，提示后关闭确认框。
 */
internal suspend fun clearMetronomeCounters(appCtx: Context, showMetronomeClearDialog: MutableState<Boolean>) {
    // edit suspends until the write is persisted; if it throws, nothing after it runs.
    appCtx.getAppDataStore().edit(clearMetronomeCounterPrefs())
    // 按 AppLog 的开关、采样、突发限流、最小间隔与去重规则输出 INFO 日志
    run log@{
        val log = AppLog
        val message = { "metronome_counter_cleared_all" }
        val level = AppLog.Level.INFO
        val opts = AppLog.Opts()
        val cfg = log.cfg
        if (!(cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("Settings", level))) {
            return@log
        }
        val now = System.currentTimeMillis()
        val key = opts.key ?: "Settings:${level.name}"
        val states: ConcurrentMap<String, AppLog.KeyState> = log.states
        val state = states[key] ?: run {
            val fresh = AppLog.KeyState(
                tokens = AtomicInteger(cfg.burstAllow),
                windowStart = AtomicLong(now)
            )
            // putIfAbsent returns any state another thread inserted first, so all callers share
            // one KeyState per key.
            states.putIfAbsent(key, fresh) ?: fresh
        }
        val onceKey = opts.onceKey
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) {
            return@log
        }
        val everyNth = opts.everyNth
        // With everyNth 3, only counter values 3, 6, 9 log; values below 1 act as 1, so every call
        // logs.
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) {
            return@log
        }
        val sample = opts.sample ?: cfg.sampling[level]
        // With sample 0.25, a random draw above 0.25 is dropped; values outside 0 to 1 skip
        // sampling entirely.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) {
            return@log
        }
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // A call that finds no token left restores the count and is suppressed, so burstAllow
            // 5 lets at most five calls past this gate per window.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return@log
            }
        }
        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // The interval check comes before dedup, so a too-soon call is suppressed without building
        // the message.
        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            val msg = message()
            // Within the dedup window, only a message that differs from the last one stored for
            // this key is emitted.
            if (msg == log.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                log.emitWithState(level, "Settings", opts, now, state, key, msg)
            }
        } else {
            log.emitWithState(level, "Settings", opts, now, state, key, message())
        }
    }
    Toast.makeText(appCtx, "已清除所有计数器", Toast.LENGTH_SHORT).show()
    showMetronomeClearDialog.value = false
}
