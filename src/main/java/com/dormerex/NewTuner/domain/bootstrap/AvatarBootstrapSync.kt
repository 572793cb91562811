package com.dormerex.NewTuner.domain.bootstrap

import android.app.Application
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.first

/**
 * Avatar 同步工具：
 * - 空则清理本地与 DataStore；
 * - 有则按 URL 文件名中的 MD5 对齐本地缓存；
 * - MD5 相同直接复用；不同则下载覆盖并更新 DataStore；解析失败则仅更新远端 URL 并保留旧本地值。
 */
object AvatarBootstrapSync {

    private const val TAG = "AvatarBootstrapSync"

    // 按 AppLog 配置依次做 once / everyNth / 采样 / 突发 / 最小间隔 / 去重 限流后输出
    private fun emitLimited(level: AppLog.Level, opts: AppLog.Opts, msg: String) {
        // Each gate below returns early, so a message reaches AppLog.emitWithState only when every
        // enabled check passes.
        val cfg = AppLog.cfg
        if (!cfg.enabled) return
        if (level.pri < cfg.minLevel.pri) return
        if (!cfg.toggleProvider.enabled(TAG, level)) return

        val now = System.currentTimeMillis()
        // Without an explicit key, all messages at one level share a single limiter state, so
        // their counters, tokens and timestamps interact.
        val key = opts.key ?: "$TAG:${level.name}"

        // State is created lazily per key with a full token bucket and its window starting now, so
        // the first burst is never throttled.
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(
                tokens = AtomicInteger(cfg.burstAllow),
                windowStart = AtomicLong(now)
            )
        }

        if (opts.onceKey != null && !AppLog.onceKeys.add(opts.onceKey!!)) return
        if (opts.everyNth != null) {
            val n = state.counter.incrementAndGet()
            // A value of zero or less is raised to 1, meaning every call passes; with everyNth = 3
            // the counter values 1 and 2 are dropped and 3 is emitted.
            val step = maxOf(1, opts.everyNth!!)
            if (n % step != 0) return
        }
        val sample = opts.sample ?: cfg.sampling[level]
        // Only probabilities inside [0, 1] take effect; with 0.25, a call passes when the random
        // draw is at most 0.25, about one call in four.
        if (sample != null && sample >= 0.0 && sample <= 1.0) {
            if (ThreadLocalRandom.current().nextDouble() > sample) return
        }
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0) {
            val start = state.windowStart
            val ws = now - start.get()
            // Once the window has elapsed, the window restarts at now and the tokens refill to
            // burstAllow.
            if (ws >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // getAndDecrement returns the value before decrementing; with burstAllow = 2 the first
            // two calls see 2 and 1 and pass, while the third sees 0, restores the count to 0 and
            // is suppressed.
            val left = state.tokens.getAndDecrement()
            if (left <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }
        val minGap = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minGap > 0) {
            val last = state.lastTs.get()
            if (now - last < minGap) {
                state.suppressed.incrementAndGet()
                return
            }
        }
        if (cfg.dedupWindowMs > 0) {
            val tLast = state.lastMsgTs.get()
            // A message is dropped as a duplicate only if it equals the last message stored for
            // this key and arrives within the dedup window of that message's timestamp.
            if (now - tLast <= cfg.dedupWindowMs) {
                val prev = AppLog.lastMsgMap[key]
                if (prev == msg) {
                    state.suppressed.incrementAndGet()
                    return
                }
            }
        }
        AppLog.emitWithState(level, TAG, opts, now, state, key, msg)
    }

    /**
     * Returns the local avatar path the caller should use, or null when the remote URL is empty.
     */
    suspend fun syncAfterBootstrap(app: Application, avatarUrlFromDb: String?): String? {
        // If the DataStore read fails, the current path is treated as absent, which later forces a
        // download.
        val currentLocalPath = runCatching {
            app.getAppDataStore().data.first()
        }.getOrNull()?.get(PrefKeys.AVATAR_LOCAL_PATH)

        // An empty remote avatar removes both the cached file and the two preference keys, whether
        // or not the DataStore edit succeeds.
        if (avatarUrlFromDb.isNullOrBlank()) {
            deleteFileQuiet(currentLocalPath, tag = "avt_local_clear")
            runCatching {
                app.getAppDataStore().edit { p ->
                    p.remove(PrefKeys.AVATAR_LOCAL_PATH)
                    p.remove(PrefKeys.ACCOUNT_AVATAR_URL)
                }
            }.onSuccess {
                emitLimited(
                    AppLog.Level.INFO,
                    AppLog.Opts("avt_ds_clear", null, null, null, null, mapOf("hadLocal" to bool(currentLocalPath))),
                    "avatar cleared because remote empty"
                )
            }.onFailure { e ->
                emitLimited(
                    AppLog.Level.WARN,
                    AppLog.Opts("avt_ds_clear_err", null, null, null, null, mapOf("why" to (e.message ?: "-"))),
                    "avatar ds clear fail"
                )
            }
            return null
        }

        val remoteUrl = avatarUrlFromDb!!

        // The file-name stem of the URL serves as the content hash; the parsed value is compared
        // against the cached file's name to decide whether to reuse it.
        val md5List = extractAvatarMd5FromUrl(remoteUrl)
        if (md5List.isNullOrBlank()) {
            emitLimited(
                AppLog.Level.WARN,
                AppLog.Opts("avt_md5_parse_fail", null, null, null, null, mapOf("urlTail" to obfTail(remoteUrl, 16))),
                "avatar md5 parse fail"
            )
            runCatching {
                app.getAppDataStore().edit { p ->
                    p[PrefKeys.ACCOUNT_AVATAR_URL] = remoteUrl
                    if (currentLocalPath != null) p[PrefKeys.AVATAR_LOCAL_PATH] = currentLocalPath
                }
            }.onSuccess {
                emitLimited(
                    AppLog.Level.INFO,
                    AppLog.Opts(
                        "avt_ds_keep_local", null, null, null, null,
                        mapOf("urlTail" to obfTail(remoteUrl, 16), "hasLocal" to bool(currentLocalPath))
                    ),
                    "avatar ds updated (keep local, invalid md5)"
                )
            }.onFailure { e ->
                emitLimited(
                    AppLog.Level.WARN,
                    AppLog.Opts("avt_ds_keep_local_err", null, null, null, null, mapOf("why" to (e.message ?: "-"))),
                    "avatar ds keep-local fail"
                )
            }
            // The unparsable URL is still recorded, but the old local file is kept and returned so
            // the UI keeps showing something.
            return currentLocalPath
        }

        val oldName = currentLocalPath?.let { File(it).nameWithoutExtension }
        // For example, a cached "/files/ABC123.webp" has the stem "ABC123", which matches "abc123"
        // ignoring case, so nothing is downloaded as long as that file still exists.
        val needDownload = oldName.isNullOrBlank() ||
                !oldName.equals(md5List, ignoreCase = true) ||
                currentLocalPath.isNullOrBlank() ||
                !File(currentLocalPath).exists()

        return if (!needDownload) {
            runCatching {
                app.getAppDataStore().edit { p ->
                    p[PrefKeys.ACCOUNT_AVATAR_URL] = remoteUrl
                    p[PrefKeys.AVATAR_LOCAL_PATH] = currentLocalPath!!
                }
            }.onSuccess {
                emitLimited(
                    AppLog.Level.DEBUG,
                    AppLog.Opts(
                        "avt_local_same", null, null, null, null,
                        mapOf("md5" to md5List, "pathTail" to obfTail(currentLocalPath, 16))
                    ),
                    "avatar local md5 same, keep existing file", )
            }.onFailure { e ->
                emitLimited(
                    AppLog.Level.WARN,
                    AppLog.Opts("avt_local_same_ds_err", null, null, null, null, mapOf("why" to (e.message ?: "-"))),
                    "avatar ds update fail (keep same local)"
                )
            }
            currentLocalPath
        } else {
            // The target name is derived from the hash, so a re-download after a missing file
            // reuses the same path, and the check below then skips deleting it.
            val newFile = File(app.filesDir, "${md5List}.webp")
            // Only download or file errors reach getOrElse; a failed DataStore write is caught by
            // the inner runCatching, so newPath is still returned.
            runCatching {
                downloadAvatarToFile(remoteUrl, newFile)
                // The old file is deleted only after a successful download, so a failed download
                // never leaves the user without a cached avatar.
                if (!currentLocalPath.isNullOrBlank() && currentLocalPath != newFile.absolutePath) {
                    deleteFileQuiet(currentLocalPath, tag = "avt_local_delete_old")
                }
                val newPath = newFile.absolutePath
                runCatching {
                    app.getAppDataStore().edit { p ->
                        p[PrefKeys.ACCOUNT_AVATAR_URL] = remoteUrl
                        p[PrefKeys.AVATAR_LOCAL_PATH] = newPath
                    }
                }.onSuccess {
                    emitLimited(
                        AppLog.Level.INFO,
                        AppLog.Opts(
                            "avt_local_sync_ok", null, null, null, null,
                            mapOf("urlTail" to obfTail(remoteUrl, 16), "pathTail" to obfTail(newPath, 16))
                        ),
                        "avatar local sync ok",)
                }.onFailure { e ->
                    emitLimited(
                        AppLog.Level.WARN,
                        AppLog.Opts("avt_local_sync_ds_err", null, null, null, null, mapOf("why" to (e.message ?: "-"))),
                        "avatar ds update fail after download"
                    )
                }
                newPath
            }.getOrElse { e ->
                emitLimited(
                    AppLog.Level.WARN,
                    AppLog.Opts("avt_local_sync_err", null, null, null, null, mapOf("why" to (e.message ?: "-"))),
                    "avatar local sync err"
                )
                // Removes any partially written file before falling back to the previous path.
                runCatching { newFile.delete() }
                // The result of this write is ignored and not logged.
                runCatching {
                    app.getAppDataStore().edit { p ->
                        p[PrefKeys.ACCOUNT_AVATAR_URL] = remoteUrl
                        if (currentLocalPath != null) p[PrefKeys.AVATAR_LOCAL_PATH] = currentLocalPath
                    }
                }
                currentLocalPath
            }
        }
    }

    /**
     * Returns null for blank input or when a stage of the trim leaves nothing.
     */
    private fun extractAvatarMd5FromUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        return runCatching {
            url.substringBefore("?")
                .substringAfterLast("/")
                .ifBlank { return null }
                .substringBefore("!")
                .substringBeforeLast(".")
                .ifBlank { return null }
        }.getOrNull()
    }

    /**
     * Never throws; a delete attempt is logged only when the file existed, and any exception is
     * logged at WARN under the tag with "_err" appended.
     */
    private fun deleteFileQuiet(path: String?, tag: String) {
        if (path.isNullOrBlank()) return
        runCatching {
            val f = File(path)
            if (f.exists()) {
                val ok = f.delete()
                emitLimited(
                    AppLog.Level.DEBUG,
                    AppLog.Opts(tag, null, null, null, null, mapOf("ok" to ok, "tail" to obfTail(path, 16))),
                    "avatar local delete"
                )
            }
        }.onFailure { e ->
            emitLimited(
                AppLog.Level.WARN,
                AppLog.Opts(
                    "${tag}_err", null, null, null, null,
                    mapOf("why" to (e.message ?: "-"), "tail" to obfTail(path, 16))
                ),
                "avatar local delete fail"
            )
        }
    }

    private fun obfTail(s: String?, visible: Int = 8): String? {
        if (s == null) return null
        val n = s.length
        // Short strings are returned whole; a 20-character path with visible = 16 becomes "…"
        // followed by its last 16 characters.
        if (n <= visible) return s
        val tail = s.takeLast(visible)
        return "…$tail"
    }

    /**
     * A blank string counts as false, so a path that is present but blank is reported as having no
     * local file.
     */
    private fun bool(v: Any?): Boolean {
        return when (v) {
            null -> false
            is String -> v.isNotBlank()
            else -> true
        }
    }

    /**
     * Writes straight into the target, truncating any existing file; `use` closes both streams,
     * and exceptions propagate to the caller's runCatching.
     */
    private fun downloadAvatarToFile(url: String, target: File) {
        val connection = URL(url)
        connection.openStream().use { input ->
            FileOutputStream(target).use { output ->
                input.copyTo(output)
            }
        }
    }
}
