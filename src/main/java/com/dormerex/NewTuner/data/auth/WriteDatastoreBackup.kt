/*
 * Writes selected preference fields from a snapshot into a timestamped, indented JSON file in the
 * internal backup directory and returns that file. Success and failure are both logged through
 * logLimited. logLimited screens each call in order: global enable and level, a per-tag toggle, a
 * once-key, every-Nth counting, sampling, a burst token window, a minimum interval, then duplicate
 * suppression. Its per-key counters are kept in AppLog's shared state.
 */
package com.dormerex.NewTuner.data.auth

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.logging.AppLog
import java.io.File
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.writeText
import kotlin.math.max
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * 写入 datastore 备份文件并返回文件对象。
 */
internal suspend fun AuthCleanup.writeDatastoreBackup(
    context: Context,
    fields: Set<BackupPref>,
    snapshot: Preferences
): File = runCatching {
    val payload = JSONObject().apply {
        put("_exportedAtMs", System.currentTimeMillis())
        put("_version", 1)
        put("datastore", JSONObject().apply {
            // A null getter result is stored as JSONObject.NULL, so the label still appears in the
            // backup.
            fields.forEach { p ->
                put(p.label, p.getter(snapshot) ?: JSONObject.NULL)
            }
        })
    }
    val dir = internalBackupDir(context)
    val file = File(dir, "datastore_prefs_${System.currentTimeMillis()}.json")
    file.writeText(payload.toString(2), Charsets.UTF_8)
    logLimited(
        AppLog.Level.DEBUG,
        opts("A1:bk:ok", mapOf("fn" to obfFile(file), "bytes" to file.length())),
        "bk ok"
    )
    file
}.getOrElse { t ->
    logLimited(
        AppLog.Level.ERROR,
        opts("A1:bk:err", mapOf("why" to (t.message ?: "-"), "cls" to t.javaClass.simpleName)),
        "bk err"
    )
    // Rethrown after logging, so callers still see the failure.
    throw t
}

/**
 * 按配置的开关、采样、突发窗口、最小间隔与去重规则输出一条日志。
 */
private fun logLimited(level: AppLog.Level, opts: AppLog.Opts, msg: String) {
    val log = AppLog
    val cfg = log.cfg
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("AuthCleanup", level)) return
    val now = System.currentTimeMillis()
    val key = opts.key ?: "AuthCleanup:${level.name}"
    // The first use of a key starts it with a full burst allowance and a window that begins now.
    val state = log.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    val onceKey = opts.onceKey
    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
    val everyNth = opts.everyNth
    // With everyNth 3, only calls 3, 6, 9 and so on pass; values below 1 act as 1.
    if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) return
    val sample = opts.sample ?: cfg.sampling[level]
    // Sample values outside 0 to 1 are ignored; a sample of 0.25 lets about a quarter of calls
    // through.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        // When the window has expired, the tokens are refilled. With burstAllow 5, five calls pass
        // per window and the sixth is suppressed.
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        if (state.tokens.getAndDecrement() <= 0) {
            // Undoes the decrement so the token count settles back at zero instead of drifting
            // negative.
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
        state.suppressed.incrementAndGet()
        return
    }
    // Suppresses a message identical to the last one recorded for this key within the dedup
    // window.
    if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && log.lastMsgMap[key] == msg) {
        state.suppressed.incrementAndGet()
        return
    }
    log.emitWithState(level, "AuthCleanup", opts, now, state, key, msg)
}
