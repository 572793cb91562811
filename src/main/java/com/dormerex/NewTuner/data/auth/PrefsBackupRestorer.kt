/*
 * Restores app settings into a Preferences DataStore from JSON backup files kept in a "backups"
 * folder under the no-backup files directory. Backup files are recognised by name and ranked by
 * last-modified time, and the restore entry points read the newest one. The JSON is read either
 * from a nested "datastore" object or from the top level, and the selected fields are passed
 * through applyToPreferences, which converts loosely typed JSON values for each key. After a
 * successful restore, restoreLatestEnsuringDelete purges every backup through
 * forceDeleteOrNeutralize, which tries harder and harder ways to remove each file. Logging goes
 * through emitWithPolicy, which filters messages using AppLog's shared per-key state.
 */
package com.dormerex.NewTuner.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.logging.AppLog
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 外部 JSON 备份 → DataStore 的恢复工具。
 */
object PrefsBackupRestorer {
    private const val LTAG = "PBR"             // Log tag：缩短为 PBR

    /**
     * mkdirs runs on every call, so the folder exists before listing; its result is ignored.
     */
    private fun internalBackupDir(context: Context): File =
        File(context.noBackupFilesDir, "backups").apply { mkdirs() }

    /**
     * The match is case-sensitive: "datastore_prefs_1.json" matches, but
     * ".deleted_..._datastore_prefs_1.json" does not.
     */
    private fun isBackupFileName(name: String): Boolean =
        name.startsWith("datastore_prefs_") && name.endsWith(".json")

    private fun latestBackupFile(context: Context): File? {
        val files = internalBackupDir(context).listFiles() ?: return null
        // Returns null when no file matches, so callers report "no backup" as false.
        return files.filter { it.isFile && isBackupFileName(it.name) }.maxByOrNull { it.lastModified() }
    }

    /** 供 UI 展示：按时间倒序 */
    internal fun listBackupsDesc(context: Context): List<File> {
        // listFiles gives null on an I/O error or when the path is not a directory, which is
        // treated as having no backups.
        val files = internalBackupDir(context).listFiles() ?: return emptyList()
        return files.filter { it.isFile && isBackupFileName(it.name) }.sortedByDescending { it.lastModified() }
    }

    /** 彻底清除全部内部备份文件（多策略强删） */
    internal fun purgeAllBackups(context: Context) {
        // Only files matching the backup name pattern are removed; subdirectories and other files
        // stay.
        internalBackupDir(context).listFiles()
            ?.filter { it.isFile && isBackupFileName(it.name) }
            ?.forEach { forceDeleteOrNeutralize(it) }
    }
    /** PBR 日志统一发射口 */
    private fun emitWithPolicy(optsKey: String, level: AppLog.Level, message: String) {
        // 最小间隔 800ms
        val log = AppLog
        val opts = AppLog.Opts(optsKey, 800L)
        val cfg = log.cfg
        // Cheap global gates run first, before any per-key state is created.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(LTAG, level)) return
        val now = System.currentTimeMillis()
        val key = opts.key ?: "$LTAG:${level.name}"
        // The first use of a key creates its state with a full token bucket; the state lives in
        // AppLog and is shared with its other callers.
        val state = log.states.getOrPut(key) {
            AppLog.KeyState(
                tokens = AtomicInteger(cfg.burstAllow),
                windowStart = AtomicLong(now)
            )
        }
        // add returns false when the key is already present, so a once-key message is emitted at
        // most once.
        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
        // For example, with everyNth = 3 only the 3rd, 6th, 9th… calls pass; maxOf guards against
        // zero or negative values.
        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return }
        val sample = opts.sample ?: cfg.sampling[level]
        // Sample rates outside 0..1 are ignored; a rate of 0.25 drops about three of every four
        // calls.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
        // 突发令牌桶
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            // Once the window has elapsed, the bucket refills to burstAllow.
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // With burstAllow = 3, calls 1–3 take tokens; the 4th finds 0, undoes its decrement
            // and is counted as suppressed until the window resets.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
            return
        }
        // 去重窗口内的相同消息不再输出
        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
            log.lastMsgMap[key] == message
        ) {
            state.suppressed.incrementAndGet()
            return
        }
        log.emitWithState(level, LTAG, opts, now, state, key, message)
    }

    /** 强删策略：既是删除也是“覆写擦除”的一部分；删除失败时写空 + 标记 + 日志 */
    internal fun forceDeleteOrNeutralize(file: File) {
        // A missing file returns without logging anything.
        if (!file.exists()) return
        // 1) 标准删除
        if (file.delete()) {
            emitWithPolicy("pbr:erase:done", AppLog.Level.DEBUG, "erase:done");return
        }
        // 2) 尽力覆写：RandomAccessFile 以 rwd 打开并截断长度为 0，再关闭后尝试删除
        runCatching {
            // "rwd" mode writes content changes to storage synchronously; truncation plus sync
            // empties the file even if the delete that follows fails.
            RandomAccessFile(file, "rwd").use { raf ->
                raf.setLength(0L)
                raf.fd.sync()
            }
        }
        if (file.delete()) {
            emitWithPolicy("pbr:erase:done", AppLog.Level.DEBUG, "erase:done");return
        }
        // 3) 保底：清空内容为 "{}" 并尝试删除
        runCatching { file.writeText("{}", Charsets.UTF_8) }
        if (file.delete()) {
            emitWithPolicy("pbr:erase:done", AppLog.Level.DEBUG, "erase:done");return
        }
        // 4) 极端兜底：在同目录下重命名为隐藏文件名，并记日志
        val hidden = File(file.parentFile, ".deleted_${System.currentTimeMillis()}_${file.name}")
        runCatching { file.renameTo(hidden) }
        // This is logged whether or not the rename succeeded.
        emitWithPolicy("pbr:erase:rename", AppLog.Level.DEBUG, "erase:rename")
    }

    /** 用外部备份覆盖 DataStore，成功后删除备份文件。
     * 恢复失败 => false
     * 无可用备份文件 => false
     */
    suspend fun restoreLatestEnsuringDelete(
        context: Context,
        prefsDataStore: DataStore<Preferences>,
        fields: Set<BackupPref> = BackupPref.entries.toSet()
    ): Boolean = withContext(Dispatchers.IO) {
        // 有备份即用；成功后删除全部备份文件
        val file = latestBackupFile(context)
            ?: return@withContext false

        // 启用“跳过空值族”
        val ok = restoreFromFileSkippingEmpty(context, prefsDataStore, file, fields)
        // Every matching backup is purged, not just the one restored; a failed restore keeps them
        // all for a later attempt.
        if (ok) {
            purgeAllBackups(context)
        }
        // A restore that applied no fields (all blank, for example) still counts as success.
        ok
    }

    /** 仅当存在“非空备份”时覆盖 DataStore；无备份或为空时返回 false。
     * 恢复失败 => false
     * 无可用备份文件 => false
     * 空备份 => false
     */
    suspend fun restoreLatestIfAny(
        context: Context,
        prefsDataStore: DataStore<Preferences>,
        fields: Set<BackupPref> = BackupPref.entries.toSet()
    ): Boolean = withContext(Dispatchers.IO) {
        val file = latestBackupFile(context)
            ?: return@withContext false
        // The emptiness check runs before any write; this path never deletes the backup.
        if (com.dormerex.NewTuner.data.auth.isEffectivelyEmptyBackupFile(file)) {
            // 拒绝从空备份恢复（防误清空）
            return@withContext false
        }

        // 启用“跳过空值族”（与 restoreLatestEnsuringDelete 保持一致）
        restoreFromFileSkippingEmpty(context, prefsDataStore, file, fields)
    }

    /**
     * 从“外部备份 JSON”覆盖 DataStore。
     * 字段缺失或为空白字符串时跳过覆盖，保持现值。
     */
    internal suspend fun restoreFromFileSkippingEmpty(
        context: Context,
        prefsDataStore: DataStore<Preferences>,
        backupFile: File,
        fields: Set<BackupPref>
    ): Boolean = withContext(Dispatchers.IO) {
        // Read errors, malformed JSON and DataStore write failures all become false.
        runCatching {
            // writeDatastoreBackup nests the fields under "datastore".
            val root = JSONObject(backupFile.readText(Charsets.UTF_8)).let { it.optJSONObject("datastore") ?: it }
            // All field changes are applied in a single DataStore edit transaction.
            prefsDataStore.edit { prefs ->
                fields.forEach { f ->
                    val value = root.opt(f.key.name)
                    // Missing fields, JSON null and blank strings keep the current value; for
                    // example, a blank string for a field leaves its setting unchanged.
                    if (value == null || value == JSONObject.NULL || (value is String && value.isBlank())) {
                        return@forEach
                    }
                    applyToPreferences(prefs, f, value)
                }
            }
        }.isSuccess
    }

    /** 从“指定备份文件”覆盖 DataStore（不删除文件）。 */
    suspend fun restoreFromFile(
        context: Context,
        prefsDataStore: DataStore<Preferences>,
        backupFile: File,
        fields: Set<BackupPref> = BackupPref.entries.toSet()
    ): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val text = backupFile.readText(Charsets.UTF_8)
            val root = JSONObject(text).let { it.optJSONObject("datastore") ?: it }

            prefsDataStore.edit { prefs ->
                fields.forEach { f ->
                    if (root.has(f.key.name)) applyToPreferences(prefs, f, root.opt(f.key.name))
                    else prefs.remove(f.key)
                }
            }
        }.isSuccess
    }

    /**
     * Each branch writes only when its parser returns non-null; keys without a branch are logged
     * as a warning and skipped.
     */
    internal fun applyToPreferences(s: MutablePreferences, f: BackupPref, any: Any?) {
        when (f.key) {
            // Examples: "440" gives 440, 440.7 is truncated to 440, and true gives 1.
            PrefKeys.A4_HZ -> parseInt(any)?.let { s[PrefKeys.A4_HZ] = it }
            PrefKeys.TRANSPOSE_SEMITONES -> parseInt(any)?.let { s[PrefKeys.TRANSPOSE_SEMITONES] = it }
            PrefKeys.TUNER_HIGH_PRECISION -> parseBoolean(any)?.let { s[PrefKeys.TUNER_HIGH_PRECISION] = it }

            // ✳️ 恢复“强调色”与“主题浓色”
            PrefKeys.ACCENT_COLOR_HEX  -> parseString(any)?.let { s[PrefKeys.ACCENT_COLOR_HEX]  = it }
            PrefKeys.ACCENT_THEME_NAME -> parseString(any)?.let { s[PrefKeys.ACCENT_THEME_NAME] = it }

            // ✳️ 色框样式（本地主题级）
            PrefKeys.TUNER_TOP_STYLE   -> parseString(any)?.let { s[PrefKeys.TUNER_TOP_STYLE]   = it }
            PrefKeys.TUNER_MID_STYLE   -> parseString(any)?.let { s[PrefKeys.TUNER_MID_STYLE]   = it }

            // 已有一批 String 字段
            PrefKeys.NOTATION,
            PrefKeys.DAMPING_MODE,
            PrefKeys.TRANSPOSE_LABEL,
            PrefKeys.TEMPERAMENT,
            PrefKeys.TEMPERAMENT_NAME,
            PrefKeys.TEMPERAMENT_PRESET,
            PrefKeys.CENTS_OFFSETS,
            PrefKeys.WAVEFORM,
            PrefKeys.REF_PITCH_MODE -> parseString(any)?.let {
                // 显式 set
                when (f.key) {
                    PrefKeys.NOTATION -> s[PrefKeys.NOTATION] = it
                    PrefKeys.DAMPING_MODE -> s[PrefKeys.DAMPING_MODE] = it
                    PrefKeys.TRANSPOSE_LABEL -> s[PrefKeys.TRANSPOSE_LABEL] = it
                    PrefKeys.TEMPERAMENT -> s[PrefKeys.TEMPERAMENT] = it
                    PrefKeys.TEMPERAMENT_NAME -> s[PrefKeys.TEMPERAMENT_NAME] = it
                    PrefKeys.TEMPERAMENT_PRESET -> s[PrefKeys.TEMPERAMENT_PRESET] = it
                    PrefKeys.CENTS_OFFSETS -> s[PrefKeys.CENTS_OFFSETS] = it
                    PrefKeys.WAVEFORM -> s[PrefKeys.WAVEFORM] = it
                    PrefKeys.REF_PITCH_MODE -> s[PrefKeys.REF_PITCH_MODE] = it
                }
            }

            else -> emitWithPolicy("pbr:apply:unknown", AppLog.Level.WARN, "apply:unknown")
        }
    }

    /**
     * Any non-null value becomes text, so numbers become their decimal form and nested JSON
     * objects become their JSON text.
     */
    private fun parseString(any: Any?): String? = any?.toString()

    /**
     * Strings must be plain integers: "440.5" gives null, which leaves the setting unchanged.
     */
    private fun parseInt(any: Any?): Int? = when (any) {
        null -> null
        is Number -> any.toInt()
        is String -> any.toIntOrNull()
        is Boolean -> if (any) 1 else 0
        else -> null
    }

    /**
     * Strings never give null: only "true" (in any case) or "1" count as true, so "yes" becomes
     * false; non-zero decimals such as 0.5 count as true.
     */
    private fun parseBoolean(any: Any?): Boolean? = when (any) {
        null -> null
        is Boolean -> any
        is Int -> any != 0
        is Long -> any != 0L
        is Double -> any != 0.0
        is Float -> any != 0f
        is Number -> any.toInt() != 0
        is String -> any.equals("true", true) || any == "1"
        else -> null
    }
}
