/*
 * Lists, builds and deletes zip bundles of the app's plaintext logs, using the log root from
 * FileLogSink and an "exported" subfolder beneath it. Every file operation runs on Dispatchers.IO,
 * so callers can suspend from the main thread. Export packs top-level .log and .txt files into a
 * timestamped zip, and listing reads those zips back newest first. Clearing deletes the same file
 * kinds and then asks the live sink to reopen, so later lines go to a fresh file.
 */
package com.dormerex.NewTuner.logging

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manages local log files for UI listing/export/clear.
 *
 * 管理本地日志文件，供列表/导出/清空功能使用。
 */
class LogFilesRepository(private val context: Context) {
    /**
     * Holding the application context keeps this repository from pinning a shorter-lived Context
     * that was passed in.
     */
    internal val appCtx = context.applicationContext
    private val bundleDateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US)

    private fun logsDir(): File = FileLogSink.logsRootDir(appCtx)
    /**
     * mkdirs runs on every call, so the folder exists before any listing or write; once it exists
     * the call does nothing.
     */
    private fun exportDir(): File = File(logsDir(), "exported").apply { mkdirs() }

    /**
     * listFiles yields null when the directory can't be read, and orEmpty turns that into an empty
     * list.
     */
    suspend fun listBundles(): List<LogBundle> = withContext(Dispatchers.IO) {
        // Export directory contains only packed bundles.
        // 导出目录仅包含已打包的日志压缩包。
        exportDir()
            .listFiles { f -> f.isFile && f.extension.equals("zip", ignoreCase = true) }
            ?.map { f -> LogBundle(file = f, createdAt = f.lastModified(), sizeBytes = f.length()) }
            ?.sortedByDescending { it.createdAt }
            .orEmpty()
    }

    /**
     * Message: Packs all plaintext logs into one zip named logs-<timestamp>.zip.
     * 消息：将所有明文日志打包为 logs-<时间戳>.zip。
     */
    suspend fun exportCurrentLogs(): File = withContext(Dispatchers.IO) {
        // Only direct children match, so the exported folder and its zips never end up inside a
        // new bundle.
        val candidates = logsDir()
            .listFiles { f -> f.isFile && (f.extension.equals("log", ignoreCase = true) || f.extension.equals("txt", ignoreCase = true)) }
            .orEmpty()

        if (candidates.isEmpty()) {
            // No logs: create an empty zip placeholder.
            // 空日志：创建一个空压缩包占位文件。
            val out = File(exportDir(), "logs-empty-${bundleDateFormat.format(Date())}.zip")
            // Two empty exports within the same second share one name, and the existing
            // placeholder is returned unchanged.
            if (!out.exists()) {
                ZipOutputStream(out.outputStream()).use { /* empty */ }
            }
            return@withContext out
        }

        // Names have one-second resolution, so a second export in the same second truncates and
        // rewrites the earlier zip.
        val out = File(exportDir(), "logs-${bundleDateFormat.format(Date())}.zip")
        ZipOutputStream(out.outputStream()).use { zip ->
            candidates.forEach { file ->
                val entryName = file.name
                // Entries use bare file names, which gives a flat archive; each input stream is
                // closed before the next file opens.
                FileInputStream(file).use { input ->
                    zip.putNextEntry(ZipEntry(entryName))
                    input.copyTo(zip)
                    zip.closeEntry()
                }
            }
        }
        out
    }

    suspend fun clearLogFiles(includeBundles: Boolean) = withContext(Dispatchers.IO) {
        // Clear plaintext logs.
        // 清空明文日志文件。
        logsDir()
            .listFiles()
            ?.forEach { f ->
                if (f.isFile && (f.extension.equals("log", ignoreCase = true) || f.extension.equals("txt", ignoreCase = true))) {
                    f.delete()
                }
            }
        // The file sink held today's deleted file open; its next line opens a new one.
        FileLogSink.peekInstance()?.reopen()

        // Bundles are deleted only on request; the plaintext logs are already gone either way.
        if (includeBundles) {
            //NOTE: Only delete bundle zip files under the exported directory.
            // 注意：仅删除 exported 目录下的日志压缩包文件。
            exportDir()
                .listFiles()
                ?.forEach { f -> if (f.isFile && f.extension.equals("zip", ignoreCase = true)) f.delete() }
        }
    }

    suspend fun deleteBundle(file: File) = withContext(Dispatchers.IO) {
        if (file.exists()) file.delete()
    }

    /**
     * For example, 1536 bytes gives kb 1.5 and mb about 0.0015, so the KB branch returns "1.5 KB";
     * 1048576 gives "1 MB"; 500 stays "500 B".
     */
    fun formatSize(sizeBytes: Long): String {
        val df = DecimalFormat("#.##")
        val kb = sizeBytes / 1024.0
        val mb = kb / 1024.0
        return when {
            mb >= 1.0 -> "${df.format(mb)} MB"
            kb >= 1.0 -> "${df.format(kb)} KB"
            else -> "$sizeBytes B"
        }
    }

    fun logsRootDir(): File = logsDir()
}
