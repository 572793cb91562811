/*
 * Builds an exportable log bundle. It writes system and user info logs, asks the repository to
 * package the current logs, and records one INFO entry under the "LogCenter" tag. The entry goes
 * through AppLog's gating steps, which use its shared config and per-key state. The message lambda
 * is evaluated only once an entry passes those checks. Success or failure is then reported on the
 * main dispatcher, and both paths clear isExporting. Any Throwable from these steps, including the
 * logging block, becomes a failure message.
 */
package com.dormerex.NewTuner.ui.logs

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.logging.LogBundle
import com.dormerex.NewTuner.logging.LogFilesRepository
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportLogsBundle(
    appCtx: Context,
    contact: String,
    issue: String,
    repo: LogFilesRepository,
    loggingEnabled: State<Boolean>,
    isExporting: MutableState<Boolean>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    bundles: MutableState<List<LogBundle>>
) {
    try {
        // These run before exportCurrentLogs, so any files they write already exist when packaging
        // starts.
        writeSystemInfoLog(appCtx, loggingEnabled.value)
        writeUserInfoLog(appCtx, contact, issue)
        val out = repo.exportCurrentLogs()
        val log = AppLog
        val msg = { "Export logs -> ${out.absolutePath}" }
        val level = AppLog.Level.INFO
        val opts = AppLog.Opts()
        val cfg = log.cfg
        // Rate-limited "LogCenter" entry: once-key, every-nth, sampling, burst, min-interval and dedup checks
        run emit@{
            if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("LogCenter", level)) {
                return@emit
            }
            val now = System.currentTimeMillis()
            // Without an explicit key, all calls at one level share a single state, for example
            // "LogCenter:INFO".
            val key = opts.key ?: "LogCenter:${level.name}"
            val state = log.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            if (onceKey != null && !AppLog.onceKeys.add(onceKey)) {
                return@emit
            }
            val everyNth = opts.everyNth
            // With everyNth 3, only the 3rd, 6th and later multiples pass. A value below 1 is
            // treated as 1, so every call passes.
            if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) {
                return@emit
            }
            val sample = opts.sample ?: cfg.sampling[level]
            // Sampling applies only to rates within 0 to 1. With a rate of 0.25, a draw of 0.6
            // exceeds it and the entry is dropped.
            if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) {
                return@emit
            }
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                // Once the window has elapsed, the tokens are refilled to burstAllow and the
                // window restarts at now.
                if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(now)
                    state.tokens.set(cfg.burstAllow)
                }
                // With 0 tokens left, getAndDecrement returns 0 and leaves -1. The increment
                // restores the count to 0, and the entry is counted as suppressed.
                if (state.tokens.getAndDecrement() <= 0) {
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return@emit
                }
            }
            val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                state.suppressed.incrementAndGet()
            } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                val text = msg()
                // Within the dedup window, text equal to the last message stored for this key is
                // suppressed instead of emitted.
                if (text == log.lastMsgMap[key]) {
                    state.suppressed.incrementAndGet()
                } else {
                    log.emitWithState(level, "LogCenter", opts, now, state, key, text)
                }
            } else {
                log.emitWithState(level, "LogCenter", opts, now, state, key, msg())
            }
        }
        withContext(Dispatchers.Main) {
            notifyExportDone(
                file = out,
                isExporting = isExporting,
                message = message,
                scope = scope,
                repo = repo,
                bundles = bundles
            )
        }
    } catch (t: Throwable) {
        withContext(Dispatchers.Main) {
            notifyExportFailed(t = t, isExporting = isExporting, message = message)
        }
    }
}
