/*
 * Resets the stored metronome bar count to zero, then passes one INFO log line through a chain of
 * gates under the Settings tag, and finally shows a toast and hides the dialog. The logging block
 * exits only itself, so a suppressed log never skips the toast or the dialog close.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * 清除小节计数。
 *
 * @param appCtx App Context
 * @param showMetronomeClearDialog 控制对话框显示的状态
 */
suspend fun clearMetronomeBars(
    appCtx: Context,
    showMetronomeClearDialog: MutableState<Boolean>
) {
    val ds = appCtx.getAppDataStore()
    // edit suspends until the new value is committed, so everything below runs after the reset is
    // stored.
    ds.edit {
        it[PrefKeys.METRONOME_COUNT_BARS] = 0
    }
    // 按开关、一次性键、采样、突发限流、最小间隔与去重规则输出 INFO 日志
    run logging@{
        val message = "metronome_counter_cleared_bars"
        val level = AppLog.Level.INFO
        val opts = AppLog.Opts()
        val cfg = AppLog.cfg
        // return@logging leaves only the run block, so failing the master switch, the level
        // threshold or the per-tag toggle just skips the log.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("Settings", level)) {
            return@logging
        }
        val now = System.currentTimeMillis()
        val key = opts.key ?: "Settings:${level.name}"
        // With default Opts the key is "Settings:INFO"; a new KeyState starts with a full burst
        // bucket and a window that begins now.
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        val onceKey = opts.onceKey
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@logging
        val everyNth = opts.everyNth
        // With everyNth = 3, counter values 1 and 2 are dropped and 3 passes; maxOf keeps the
        // divisor at least 1.
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@logging
        val sample = opts.sample ?: cfg.sampling[level]
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) {
            return@logging
        }
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // Taking a token from an empty bucket drives it to -1, so the increment puts it back
            // to 0 before the call is counted as suppressed.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return@logging
            }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            if (message == AppLog.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                AppLog.emitWithState(level, "Settings", opts, now, state, key, message)
            }
        } else {
            AppLog.emitWithState(level, "Settings", opts, now, state, key, message)
        }
    }
    Toast.makeText(appCtx, "已清除小节计数", Toast.LENGTH_SHORT).show()
    showMetronomeClearDialog.value = false
}
