/*
 * Clears local account state on sign-out. clearAllWithBackup reads one prefs snapshot, writes the
 * backup file, clears the datastore fields, then the other stores, and returns the file. The
 * internal helpers provide shared log options, the backup folder, file names for logs and quiet
 * avatar deletion.
 */
package com.dormerex.NewTuner.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.logging.AppLog
import java.io.File
import kotlinx.coroutines.flow.first

/**
 * 退出/注销时的本地清理：先把可恢复的设置写成备份，再清账号键、头像文件、画像与令牌。
 */
object AuthCleanup {

    internal fun opts(key: String, extras: Map<String, Any?> = emptyMap()): AppLog.Opts =
        AppLog.Opts(key = key, minIntervalMs = 1200L, extras = extras)

    /** Backups share PrefsBackupRestorer's folder, so a later VIP restore finds them. */
    internal fun internalBackupDir(context: Context): File =
        File(context.noBackupFilesDir, "backups").apply { mkdirs() }

    /** File name only, for logs. */
    internal fun obfFile(file: File): String = file.name

    /**
     * A null, blank or non-file path does nothing, and a failing delete is swallowed.
     */
    internal fun deleteLocalAvatarFileQuiet(path: String?) {
        if (path.isNullOrBlank()) return
        runCatching { File(path).takeIf { it.isFile }?.delete() }
    }

    /** Returns the backup file written before clearing. */
    suspend fun clearAllWithBackup(
        context: Context,
        prefsDataStore: DataStore<Preferences>,
        fields: Set<BackupPref>
    ): File {
        // The snapshot is taken before anything is cleared, so the file holds the values that are
        // about to go; an exception from any step stops the steps after it.
        val file = writeDatastoreBackup(context, fields, prefsDataStore.data.first())
        clearAllWithBackupJob3(prefsDataStore, fields)
        clearStoresOnly(context)
        return file
    }
}
