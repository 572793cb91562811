/*
 * Writes each AppLog event as a text line in a per-day file under filesDir/logs. It keeps one open
 * PrintWriter, switching it whenever an event's day differs from the current one. On each switch
 * it deletes .log and .zip files older than keepDays. The single instance is created lazily and
 * registers itself with AppLog once. Writes run asynchronously on an IO scope but are serialized
 * through synchronized methods.
 */
package com.dormerex.NewTuner.logging

import android.content.Context
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 文件落盘 Sink：将日志写入 {filesDir}/logs/app-YYYY-MM-DD.log。
 * 切换日期时清理超过 keepDays 天的旧 .log/.zip 文件。
 */
class FileLogSink private constructor(
    private val appContext: Context,
    private val keepDays: Int = 5
) : AppLog.Sink {

    companion object {
        @Volatile
        private var instance: FileLogSink? = null

        /**
         * Global switch shared by all callers and checked when an event arrives; events logged
         * while it is false are dropped, not queued.
         */
        @Volatile
        private var enabled: Boolean = true

        fun isEnabled(): Boolean = enabled

        fun setEnabled(value: Boolean) {
            enabled = value
        }

        /**
         * Uses double-checked locking so AppLog.addSink is called only by the call that creates
         * the instance.
         */
        fun getInstance(appContext: Context): FileLogSink {
            val i = instance
            if (i != null) return i
            return synchronized(this) {
                instance ?: FileLogSink(appContext.applicationContext).also {
                    instance = it
                    AppLog.addSink(it)
                }
            }
        }

        fun peekInstance(): FileLogSink? = instance

        /**
         * Creates the directory if needed on every call, so callers get an existing folder.
         */
        fun logsRootDir(context: Context): File = File(context.applicationContext.filesDir, "logs").apply { mkdirs() }
    }

    /**
     * SupervisorJob keeps one failed write from cancelling the scope for later events.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Both formatters are used only inside the synchronized writeLine, which avoids concurrent use
     * of SimpleDateFormat.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Volatile
    private var currentDate: String = ""

    private val writerRef = AtomicReference<PrintWriter?>()

    private fun logsDir(): File = logsRootDir(appContext)

    private fun logFileFor(date: String): File = File(logsDir(), "app-$date.log")

    /**
     * Each event gets its own coroutine, and errors are swallowed. Writes are serialized, but
     * separate launches on the IO dispatcher are not guaranteed to run in arrival order.
     */
    override fun log(e: AppLog.LogEvent) {
        if (!enabled) return
        scope.launch {
            runCatching { writeLine(e) }
        }
    }

    @Synchronized
    private fun switchWriter(date: String) {
        // The old writer is detached before closing, so a failed close still leaves the new writer
        // to be installed.
        val old = writerRef.getAndSet(null)
        old?.let { runCatching { it.flush(); it.close() } }
        val file = logFileFor(date)
        // Opens in append mode with auto-flush off; writeLine flushes after each line instead.
        val writer = PrintWriter(FileWriter(file, true), false)
        writerRef.set(writer)
    }

    /** The next line opens its day's file again, e.g. after the log files were deleted. */
    @Synchronized
    fun reopen() {
        currentDate = ""
    }

    @Synchronized
    private fun writeLine(e: AppLog.LogEvent) {
        val date = Date(e.ts)
        // The day comes from the event timestamp, not the clock. A late event stamped 23:59 after
        // a midnight event switches back to the previous day's file.
        val dayKey = dateFormat.format(date)
        if (currentDate != dayKey) {
            currentDate = dayKey
            switchWriter(dayKey)
            // Cleanup runs only on a day switch, which includes the first write and the first
            // write after reopen.
            cleanOldFiles()
        }
        // Without a writer, for example after close, the event is dropped.
        val writer = writerRef.get() ?: return
        val ts = timeFormat.format(date)
        val sb = StringBuilder()
        sb.append("$ts ").append(e.level.name).append("/").append(e.tag)
        sb.append(" [").append(e.thread ?: "unknown").append("] ")
        // The suppressed count is shown only when the logger reports at least one skipped repeat.
        if (e.suppressedCount > 0) {
            sb.append("(suppressed=").append(e.suppressedCount).append(") ")
        }
        sb.append(e.message)
        if (e.extras.isNotEmpty()) {
            sb.append(" | extras=").append(e.extras)
        }
        writer.println(sb.toString())
        // The stack trace follows its line in the same file before the flush.
        e.throwable?.printStackTrace(writer)
        writer.flush()
    }

    private fun cleanOldFiles() {
        val dir = logsDir()
        // With keepDays 5, the cutoff is now minus 432,000,000 ms, judged by file modification
        // time rather than the date in the name.
        val cutoffMs = System.currentTimeMillis() - keepDays * 24L * 3600L * 1000L
        dir.listFiles()?.forEach { f ->
            if (f.isFile && (f.extension == "log" || f.extension == "zip") && f.lastModified() < cutoffMs) {
                f.delete()
            }
        }
    }

    fun close() {
        // Cancelling the scope stops the events still pending in launched coroutines; the writer
        // is then flushed and closed.
        scope.cancel()
        val writer = writerRef.getAndSet(null)
        writer?.let { runCatching { it.flush(); it.close() } }
    }
}
