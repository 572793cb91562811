/*
 * Sets the stored accumulated metronome time to 0L, then decides through the same gate chain
 * whether to emit one INFO log under the Settings tag, then shows a toast and closes the dialog.
 * With default Opts it uses the same "Settings:INFO" key state as the bar-clearing function, so
 * the two share counters, tokens and timestamps.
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
 * 清除累计时间计数。
 *
 * @param appCtx App Context
 * @param showMetronomeClearDialog 控制对话框显示的状态
 */
suspend fun clearMetronomeTimeMs(
    appCtx: Context,
    showMetronomeClearDialog: MutableState<Boolean>
) {
    val ds = appCtx.getAppDataStore()
    ds.edit {
        // The edit finishes before the logging block starts.
        it[PrefKeys.METRONOME_COUNT_TIME_MS] = 0L
    }
    // 按开关、一次性键、采样、突发限流、最小间隔与去重规则输出 INFO 日志
    run logging@{
        val message = "metronome_counter_cleared_time_ms"
        val level = AppLog.Level.INFO
        val opts = AppLog.Opts()
        val cfg = AppLog.cfg
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("Settings", level)) {
            return@logging
        }
        val now = System.currentTimeMillis()
        val key = opts.key ?: "Settings:${level.name}"
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        val onceKey = opts.onceKey
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@logging
        val everyNth = opts.everyNth
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@logging
        val sample = opts.sample ?: cfg.sampling[level]
        // A sample of 0.25 lets about one call in four through; a null sample, or one outside
        // 0..1, never drops the call.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) {
            return@logging
        }
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            // Once burstWindowMs has passed since the window start, the window restarts at now and
            // the bucket refills; with burstAllow 5, five calls per window get past this stage.
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return@logging
            }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // A call within the minimum interval of the stored lastTs is counted as suppressed and not
        // emitted.
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            // Inside the dedup window, only a message equal to the last one recorded for this key
            // is suppressed; a different message is still emitted.
            if (message == AppLog.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                AppLog.emitWithState(level, "Settings", opts, now, state, key, message)
            }
        } else {
            AppLog.emitWithState(level, "Settings", opts, now, state, key, message)
        }
    }
    Toast.makeText(appCtx, "已清除时间计数", Toast.LENGTH_SHORT).show()
    // The dialog closes after the toast, whether or not the log was emitted.
    showMetronomeClearDialog.value = false
}
