/*
 * Writes two diagnostic snapshots into the logs root directory: one with app, device, storage and
 * heap details, and one with the user's contact and problem text. Each file is overwritten on
 * every call. Each function wraps all of its work in runCatching, so no exception reaches the
 * caller. On failure, each function runs its own inline copy of AppLog's gating steps for an ERROR
 * under the "LogCenter" tag, and then hands the message to AppLog.emitWithState.
 */
package com.dormerex.NewTuner.ui.logs

import android.content.Context
import android.os.Build
import android.os.StatFs
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.logging.FileLogSink
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Writes app, device, storage and memory details to Systeminform.log, replacing old content.
 */
private fun writeSystemInfoLog(appCtx: Context, loggingEnabled: Boolean) {
    // Any exception from package lookup, directory creation or writing ends up in onFailure, and
    // the caller gets nothing back.
    runCatching {
        val root = FileLogSink.logsRootDir(appCtx).apply {
            // The result of mkdirs is ignored; if the directory still cannot be made,
            // FileOutputStream throws below and the failure path runs.
            if (!exists()) mkdirs()
        }
        val target = File(root, "Systeminform.log")

        // The Z pattern writes the zone offset, for example +0800, so timestamps from different
        // devices can be compared.
        val ts = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", java.util.Locale.getDefault())
            .format(java.util.Date())

        val pm = appCtx.packageManager
        val pkg = appCtx.packageName
        val pInfo = pm.getPackageInfo(pkg, 0)
        val versionName = pInfo.versionName ?: "unknown"
        // From API 28, longVersionCode is the full 64-bit code; older devices only expose the int
        // versionCode.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pInfo.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            pInfo.versionCode.toString()
        }

        val locale = java.util.Locale.getDefault()
        val rt = Runtime.getRuntime()
        // The figures cover only the heap the runtime has already claimed, not its maximum: used =
        // totalMemory - freeMemory.
        val usedMem = rt.totalMemory() - rt.freeMemory()
        val totalMem = rt.totalMemory()

        val sb = StringBuilder()
            .appendLine("==== System Information ====")
            .appendLine("timestamp=$ts")
            .appendLine("package=$pkg")
            .appendLine("versionName=$versionName")
            .appendLine("versionCode=$versionCode")
            .appendLine("loggingEnabled=$loggingEnabled")
            .appendLine("deviceManufacturer=${Build.MANUFACTURER}")
            .appendLine("deviceBrand=${Build.BRAND}")
            .appendLine("deviceModel=${Build.MODEL}")
            .appendLine("deviceProduct=${Build.PRODUCT}")
            .appendLine("androidVersion=${Build.VERSION.RELEASE}")
            .appendLine("androidSdkInt=${Build.VERSION.SDK_INT}")
            .appendLine("supportedAbis=${Build.SUPPORTED_ABIS.joinToString()}")
            .appendLine("locale=${locale.toLanguageTag()}")

        // This runCatching is nested so that a StatFs failure adds just a storageInfoError line,
        // and the rest of the report is still written.
        runCatching {
            val stat = StatFs(appCtx.filesDir.absolutePath)
            // Bytes equal blocks times block size; for example, 1000 blocks of 4096 bytes give
            // 4096000.
            val total = stat.blockCountLong * stat.blockSizeLong
            val avail = stat.availableBlocksLong * stat.blockSizeLong
            sb.appendLine("storageTotalBytes=$total")
                .appendLine("storageAvailableBytes=$avail")
        }.onFailure { sb.appendLine("storageInfoError=${it.message}") }

        sb.appendLine("runtimeTotalMemoryBytes=$totalMem")
            .appendLine("runtimeUsedMemoryBytes=$usedMem")
            .appendLine("==== End System Information ====")

        // FileOutputStream opens without append, so the old content is truncated; use closes the
        // writer even when write throws.
        OutputStreamWriter(FileOutputStream(target), Charsets.UTF_8).use { it.write(sb.toString()) }
    }.onFailure { e ->
        val message = { "writeSystemInfoLog failed: ${e.message}" }
        val level = AppLog.Level.ERROR
        val opts = AppLog.Opts()
        val cfg = AppLog.cfg
        // This global gate returns early if logging is off, ERROR is below the configured minimum,
        // or the tag is switched off.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("LogCenter", level)) {
            return@onFailure
        }
        val now = System.currentTimeMillis()
        val key = opts.key ?: "LogCenter:${level.name}"
        // The first use of a key creates its state with a full set of burst tokens and a window
        // starting now.
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        // Rate limiting: once-key, every-nth, sampling, burst tokens, min interval, dedup
        val onceKey = opts.onceKey
        // When a onceKey is set, only the call that first adds it to onceKeys can pass.
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@onFailure
        val everyNth = opts.everyNth
        // Only every nth call per key passes; with everyNth 3, calls 3 and 6 pass, and values
        // below 1 act as 1.
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@onFailure
        val sample = opts.sample ?: cfg.sampling[level]
        // A sample outside 0..1 is ignored; a sample of 0.25 lets about a quarter of events
        // through.
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) return@onFailure
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            // Once the window has elapsed, it restarts at now and the tokens are refilled.
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // getAndDecrement returns the old count. At 0 the count drops to -1, so it is
            // incremented back to 0 and the event is counted as suppressed. With burstAllow 2, the
            // third call in a window is dropped.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return@onFailure
            }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // An event arriving sooner than minInterval after lastTs is counted as suppressed and not
        // emitted.
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            val msg = message()
            if (msg == AppLog.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                AppLog.emitWithState(level, "LogCenter", opts, now, state, key, msg)
            }
        } else {
            // Outside both windows, the event is emitted with no comparison.
            AppLog.emitWithState(level, "LogCenter", opts, now, state, key, message())
        }
    }
}

/**
 * 將使用者資訊寫入 Userinformation.log，覆蓋舊內容。
 */
private fun writeUserInfoLog(appCtx: Context, contact: String, issue: String) {
    // This follows the same write-then-gate structure as writeSystemInfoLog, with only
    // user-supplied text in the body.
    runCatching {
        val root = FileLogSink.logsRootDir(appCtx).apply {
            if (!exists()) mkdirs()
        }
        val target = File(root, "Userinformation.log")

        val ts = java.text.SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS Z",
            java.util.Locale.getDefault()
        ).format(java.util.Date())

        val sb = StringBuilder()
            .appendLine("==== User Information ====")
            .appendLine("timestamp=$ts")
            .appendLine("contact=${contact.trim()}")
            .appendLine("problem=${issue.trim()}")
            .appendLine("==== End User Information ====")

        // This truncates as well, so only the latest submission remains in the file.
        OutputStreamWriter(FileOutputStream(target), Charsets.UTF_8).use { it.write(sb.toString()) }
    }.onFailure { e ->
        val message = { "writeUserInfoLog failed: ${e.message}" }
        val level = AppLog.Level.ERROR
        val opts = AppLog.Opts()
        val cfg = AppLog.cfg
        // From here on, the failure path repeats the gating sequence from writeSystemInfoLog step
        // for step, so a change to one copy needs the same change in the other.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("LogCenter", level)) {
            return@onFailure
        }
        val now = System.currentTimeMillis()
        val key = opts.key ?: "LogCenter:${level.name}"
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        // Rate limiting: once-key, every-nth, sampling, burst tokens, min interval, dedup
        val onceKey = opts.onceKey
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@onFailure
        val everyNth = opts.everyNth
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@onFailure
        val sample = opts.sample ?: cfg.sampling[level]
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) return@onFailure
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return@onFailure
            }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            val msg = message()
            if (msg == AppLog.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                AppLog.emitWithState(level, "LogCenter", opts, now, state, key, msg)
            }
        } else {
            AppLog.emitWithState(level, "LogCenter", opts, now, state, key, message())
        }
    }
}
