/*
 * Writes one rate-limited debug log entry under tag DelAccVM, then wipes local account data
 * through AuthCleanup.clearAllWithBackup. The wipe gets the view model's appCtx, the preferences
 * DataStore and every BackupPref entry, and its returned File is handed back unchanged. Each early
 * exit in the log gate leaves only the run block, so the wipe runs whether or not the entry is
 * emitted.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.logging.AppLog
import java.io.File
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/** 记录调试日志后清除全部本地账号数据（带备份），返回 clearAllWithBackup 的结果文件。 */
internal suspend fun clearAccountData(
    model: DeleteAccountViewModel,
    prefsDataStore: DataStore<Preferences>
): File {
    val opts = AppLog.Opts(extras = mapOf("k" to "da", "p" to "1C"))
    val level = AppLog.Level.DEBUG
    val cfg = AppLog.cfg
    // 限流、采样与去重后输出日志
    run {
        // Cheapest checks run first, and none of them touches per-key state. A disabled logger, a
        // level below cfg.minLevel, or a toggle that is off for DelAccVM skips the whole gate.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("DelAccVM", level)) return@run
        val now = System.currentTimeMillis()
        val key = opts.key ?: "DelAccVM:${level.name}"
        // State is created once per key, with its token bucket starting full at cfg.burstAllow and
        // its window starting now.
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        val onceKey = opts.onceKey
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
        val everyNth = opts.everyNth
        // max(1, everyNth) keeps a zero or negative value from becoming the divisor. With everyNth
        // 3, only the 3rd, 6th and 9th calls pass.
        if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) return@run
        val sample = opts.sample ?: cfg.sampling[level]
        // Sample values outside 0..1 are ignored. With 0.25, a draw in [0,1) above 0.25 drops the
        // entry, so about a quarter of calls pass.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@run
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // getAndDecrement returns the old count. With burstAllow 5, calls that see 5 down to 1
            // pass. The sixth sees 0, so the decrement is undone and the call is counted as
            // suppressed.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return@run
            }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            // Inside the dedup window, a repeat of the same message code for this key is counted
            // as suppressed, not emitted.
            if (AppLog.lastMsgMap[key] == "DA1C") {
                state.suppressed.incrementAndGet()
            } else {
                AppLog.emitWithState(level, "DelAccVM", opts, now, state, key, "DA1C")
            }
        } else {
            AppLog.emitWithState(level, "DelAccVM", opts, now, state, key, "DA1C")
        }
    }
    return com.dormerex.NewTuner.data.auth.AuthCleanup.clearAllWithBackup(
        model.appCtx,
        prefsDataStore,
        com.dormerex.NewTuner.data.auth.BackupPref.entries.toSet()
    )
}
