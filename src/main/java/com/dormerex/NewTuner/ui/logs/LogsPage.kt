/*
 * Runs the logs page: small getters and setters wrap its Compose state, and each bundle action
 * does its file or network work on Dispatchers.IO. Most actions then switch to Dispatchers.Main
 * before they hand results to the page. Sharing sends a zip through a FileProvider URI. Export to
 * an outside location stores the chosen bundle until the picker returns a URI. Upload is refused
 * while the uploading flag is set. Before a bundle is packed, a device report and the user's text
 * are rewritten into the log folder, and write failures are logged through an inline copy of
 * AppLog's throttling instead of being thrown.
 */
package com.dormerex.NewTuner.ui.logs

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.dormerex.NewTuner.logging.LogBundle
import com.dormerex.NewTuner.logging.LogFilesRepository
import com.dormerex.NewTuner.ui.theme.DividerColor as dividerColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.os.Build
import android.os.StatFs
import com.dormerex.NewTuner.data.remote.UserBackendService
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.logging.FileLogSink
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody

// State accessors of the logs page, its bundle refresh, share, delete, upload and export
// actions, and the switch shown on the page.
fun setMessage(state: MutableState<String?>, s: String?) { state.value = s }
private fun setSelectedBundle(state: MutableState<LogBundle?>, bundle: LogBundle?) { state.value = bundle }
fun setUploadingBundleName(state: MutableState<String?>, s: String) { state.value = s }
private fun setTitleInput(state: MutableState<String>, s: String) { state.value = s }
private fun setNoteInput(state: MutableState<String>, s: String) { state.value = s }
fun isSwitchOn(state: State<Boolean>): Boolean = state.value
private fun bundles(state: MutableState<List<LogBundle>>) = state.value
private fun isExporting(state: MutableState<Boolean>) = state.value
fun setExporting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setUploading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isUploading(state: MutableState<Boolean>) = state.value
private fun message(state: MutableState<String?>) = state.value
private fun selectedBundle(state: MutableState<LogBundle?>) = state.value
private fun uploadingBundleName(state: MutableState<String?>) = state.value
private fun isDialogShown(state: MutableState<Boolean>) = state.value
private fun setDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun titleInput(state: MutableState<String>) = state.value
private fun noteInput(state: MutableState<String>) = state.value

private fun onExportResult(
    scope: CoroutineScope,
    selectedBundle: MutableState<LogBundle?>,
    context: Context,
    message: MutableState<String?>,
    uri: Uri?,
) {
    // The bundle is read into a local first, so clearing the selection below cannot affect the
    // coroutine. A cancelled picker gives a null uri, which skips the export but still clears the
    // selection.
    val target = selectedBundle(selectedBundle)
    if (uri != null && target != null) {
        scope.launch(Dispatchers.IO) {
            exportBundle(context, uri, target, message)
        }
    }
    setSelectedBundle(selectedBundle, null)
}

fun refreshBundles(
    scope: CoroutineScope,
    repository: LogFilesRepository,
    bundles: MutableState<List<LogBundle>>,
) {
    // The listing runs off the main thread, and only the finished list is passed back on Main.
    scope.launch(Dispatchers.IO) {
        val result = repository.listBundles()
        withContext(Dispatchers.Main) {
            refreshBundlesTask(bundles, result)
        }
    }
}

internal fun shareBundle(
    context: Context,
    message: MutableState<String?>,
    bundle: LogBundle,
) {
    val file = bundle.file
    // A missing file is reported through the page message before any URI is built, so no chooser
    // opens for a file that is gone.
    if (!file.exists()) {
        setMessage(message, "文件不存在：" + file.name)
        return
    }

    // FileProvider.getUriForFile throws if the authority or the file's folder does not match a
    // provider declared for this package. startActivity can also throw when no app handles the
    // intent. Either error becomes a message instead of a crash.
    runCatching {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this flag the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "分享日志压缩包"))
    }.onFailure {
        setMessage(message, "分享失败：" + it.message)
    }
}

internal fun requestExportToExternal(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    selectedBundle: MutableState<LogBundle?>,
    bundle: LogBundle,
) {
    // The bundle must be stored before launching, because the picker result arrives later in
    // onExportResult with only a Uri and no bundle.
    setSelectedBundle(selectedBundle, bundle)
    val defaultName = bundle.file.name
    // The bundle's file name is the launcher's input, so the picker starts with the same name as
    // the zip.
    exportLauncher.launch(defaultName)
}

internal fun deleteBundle(
    scope: CoroutineScope,
    repository: LogFilesRepository,
    message: MutableState<String?>,
    bundles: MutableState<List<LogBundle>>,
    bundle: LogBundle,
) {
    // The file is deleted on IO, and the follow-up on Main gets the scope and repository it needs
    // to start more work itself.
    scope.launch(Dispatchers.IO) {
        repository.deleteBundle(bundle.file)
        withContext(Dispatchers.Main) {
            deleteBundleAndRefresh(bundle, message, scope, repository, bundles)
        }
    }
}

internal fun uploadBundle(
    scope: CoroutineScope,
    message: MutableState<String?>,
    uploading: MutableState<Boolean>,
    uploadingBundleName: MutableState<String?>,
    bundle: LogBundle,
) {
    val file = bundle.file
    if (!file.exists()) {
        setMessage(message, "文件不存在：" + file.name)
        return
    }
    // This check and the flag set below happen before the coroutine starts. A second tap, even one
    // made before the first upload begins, sees the flag and is rejected with a wait message.
    if (isUploading(uploading)) {
        setMessage(message, "正在上传，请稍候…")
        return
    }

    setUploading(uploading, true)
    // The bundle's file name is stored next to the flag, so the page can tell which bundle is
    // uploading.
    setUploadingBundleName(uploadingBundleName, bundle.file.name)

    scope.launch(Dispatchers.IO) {
        // Both the boolean result and any thrown error go back to Main, where the matching handler
        // receives the uploading flag, the bundle-name state and the message state.
        try {
            val ok = uploadLogZipToCloudbase(file)
            withContext(Dispatchers.Main) {
                uploadBundleSuccess(ok, uploading, uploadingBundleName, message)
            }
        } catch (t: Throwable) {
            withContext(Dispatchers.Main) {
                uploadBundleFailure(t, uploading, uploadingBundleName, message)
            }
        }
    }
}

private fun onExportClick(
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    titleInput: MutableState<String>,
    noteInput: MutableState<String>,
    showExportDialog: MutableState<Boolean>,
    message: MutableState<String?>,
    context: Context,
    repository: LogFilesRepository,
    appOnlySwitchState: State<Boolean>,
    bundles: MutableState<List<LogBundle>>,
) {
    // A second click during an export does nothing and leaves the dialog and its inputs untouched.
    if (isExporting(exporting)) {
        return
    }
    // The trimmed inputs are copied before the fields are cleared, so the export still gets the
    // user's text.
    val title = titleInput(titleInput).trim()
    val note = noteInput(noteInput).trim()
    setDialogShown(showExportDialog, false)
    setTitleInput(titleInput, "")
    setNoteInput(noteInput, "")
    setExporting(exporting, true)
    // An old message is cleared so it does not show while the new export runs.
    setMessage(message, null)
    scope.launch(Dispatchers.IO) {
        exportLogsBundle(context, title, note, repository, appOnlySwitchState, exporting, message, scope, bundles)
    }
}

@Composable
private fun LogsSwitch(
    gpsSignalGreen : Color,
    scope: CoroutineScope,
    context: Context,
    appOnlySwitchState: State<Boolean>
) {
    // The checked value comes only from appOnlySwitchState, and onCheckedChange never writes it.
    // The switch moves only after that state changes elsewhere.
    Switch(
        checked = isSwitchOn(appOnlySwitchState),
        colors = SwitchDefaults.colors(
            checkedThumbColor = gpsSignalGreen,
            checkedTrackColor = gpsSignalGreen.copy(alpha = 0.5f),
            uncheckedThumbColor = dividerColor,
            uncheckedTrackColor = dividerColor.copy(alpha = 0.5f),
            uncheckedBorderColor = Color.Transparent,
            disabledUncheckedBorderColor = Color.Transparent,          // 禁用·关：边框
        ),
        modifier = Modifier
            .height(28.dp)
            .scale(0.75f),
        onCheckedChange = { value ->
            scope.launch(Dispatchers.IO) {
                // Logging is switched on IO with the new value; this code does not read the switch
                // state back.
                applyFileLogging(context, value)
            }
        },
    )
}

/**
 * Writes app, device, storage and memory details to Systeminform.log, replacing old content.
 */
internal fun writeSystemInfoLog(appCtx: Context, loggingEnabled: Boolean) {
    runCatching {
        // mkdirs is called only when the folder is missing, so an existing log folder is reused.
        val root = FileLogSink.logsRootDir(appCtx).apply {
            if (!exists()) mkdirs()
        }
        val target = File(root, "Systeminform.log")

        val ts = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", java.util.Locale.getDefault())
            .format(java.util.Date())

        val pm = appCtx.packageManager
        val pkg = appCtx.packageName
        val pInfo = pm.getPackageInfo(pkg, 0)
        val versionName = pInfo.versionName ?: "unknown"
        // longVersionCode exists only from API 28 (P); older devices fall back to the deprecated
        // int versionCode.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pInfo.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            pInfo.versionCode.toString()
        }

        val locale = java.util.Locale.getDefault()
        val rt = Runtime.getRuntime()
        // These are JVM heap figures for this process, not device RAM. For example, totalMemory 64
        // MiB with freeMemory 16 MiB gives used 48 MiB.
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

        // Storage figures sit in their own runCatching. If StatFs fails, only a storageInfoError
        // line is written, and the memory lines and file write still go ahead.
        runCatching {
            val stat = StatFs(appCtx.filesDir.absolutePath)
            // Block count times block size gives bytes, for example 1,000,000 blocks × 4096 =
            // 4,096,000,000. Long math keeps large volumes from overflowing.
            val total = stat.blockCountLong * stat.blockSizeLong
            val avail = stat.availableBlocksLong * stat.blockSizeLong
            sb.appendLine("storageTotalBytes=$total")
                .appendLine("storageAvailableBytes=$avail")
        }.onFailure { sb.appendLine("storageInfoError=${it.message}") }

        sb.appendLine("runtimeTotalMemoryBytes=$totalMem")
            .appendLine("runtimeUsedMemoryBytes=$usedMem")
            .appendLine("==== End System Information ====")

        // FileOutputStream without append truncates, so each call leaves only the newest report.
        // use closes the writer even if write throws.
        OutputStreamWriter(FileOutputStream(target), Charsets.UTF_8).use { it.write(sb.toString()) }
    }.onFailure { e ->
        val message = { "writeSystemInfoLog failed: ${e.message}" }
        val level = AppLog.Level.ERROR
        val opts = AppLog.Opts()
        val cfg = AppLog.cfg
        // Nothing is recorded when logging is off, when ERROR is below the minimum level, or when
        // the toggle provider rejects the LogCenter tag.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("LogCenter", level)) {
            return@onFailure
        }
        val now = System.currentTimeMillis()
        // When opts.key is null the key is "LogCenter:ERROR". A new state for that key starts with
        // a full burst allowance and a window starting now.
        val key = opts.key ?: "LogCenter:${level.name}"
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        // Rate limiting: once-key, every-nth, sampling, burst tokens, min interval, dedup
        val onceKey = opts.onceKey
        // add returns false when the key is already present, so a once-key message is emitted at
        // most once for as long as that set holds it.
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@onFailure
        val everyNth = opts.everyNth
        // maxOf(1, …) avoids a zero divisor. With everyNth = 3, only the 3rd, 6th, 9th… calls go
        // on.
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@onFailure
        val sample = opts.sample ?: cfg.sampling[level]
        // A sample outside 0 to 1 is ignored. With sample 0.25, a random value in [0,1) above 0.25
        // drops the message, so about a quarter pass.
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) return@onFailure
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            // Once a full window has passed, the window start moves to now and the tokens refill.
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // getAndDecrement returning 0 or less means no token was left. The increment undoes
            // this call's decrement so the count does not go further negative. With burstAllow 5,
            // the sixth call in one window is suppressed.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return@onFailure
            }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // The interval check comes before dedup. A call within the interval is counted as
        // suppressed even if its text differs.
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            val msg = message()
            // Inside the dedup window, text equal to the last text stored for this key is dropped.
            // Different text is emitted.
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

/**
 * Writes the device report and the user's contact and problem text beside the logs, then packs
 * all of them into a new bundle. A blank field is passed as null and written empty.
 */
internal suspend fun LogFilesRepository.copyLatestLogsIntoPersistentAndZip(contactText: String?, issueText: String?): Result<File> =
    runCatching {
        withContext(Dispatchers.IO) {
            // Both writers catch their own errors, so a failed report write does not fail the
            // Result. Only an exception from exportCurrentLogs makes the Result a failure.
            writeSystemInfoLog(appCtx, FileLogSink.isEnabled())
            // orEmpty turns a null field into an empty string, so the contact and problem lines
            // are still written with nothing after the equals sign.
            writeUserInfoLog(appCtx, contactText.orEmpty(), issueText.orEmpty())
        }
        exportCurrentLogs()
    }

/**
 * 將使用者資訊寫入 Userinformation.log，覆蓋舊內容。
 */
internal fun writeUserInfoLog(appCtx: Context, contact: String, issue: String) {
    runCatching {
        // This uses the same folder and the same create-if-missing step as the device report, so
        // both files are packed into the same bundle.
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

        // Opening without append overwrites the file, so an earlier submission's text does not
        // carry into a later bundle.
        OutputStreamWriter(FileOutputStream(target), Charsets.UTF_8).use { it.write(sb.toString()) }
    }.onFailure { e ->
        val message = { "writeUserInfoLog failed: ${e.message}" }
        val level = AppLog.Level.ERROR
        val opts = AppLog.Opts()
        val cfg = AppLog.cfg
        // The gates below match the device report's error path step for step. They share the
        // "LogCenter:ERROR" state, so failures from either writer use the same tokens, counters
        // and dedup text.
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
        // This increments the same counter the device report's path uses, so every-nth counting
        // covers both writers together.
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

/** 上传成功返回 true，失败返回 false */
private suspend fun uploadLogZipToCloudbase(file: File): Boolean {
    try {
        val mediaType = "application/zip".toMediaType()
        // asRequestBody reads the file when the request is sent, so a file deleted in between
        // fails inside the try and returns false.
        val body = file.asRequestBody(mediaType)
        // 用当前文件名
        val resp = UserBackendService.api.uploadLogs(file.name, body)
        // isSuccessful covers HTTP 200–299 only. Any other status is logged with its code and
        // returns false.
        if (resp.isSuccessful) {
            val r = resp.body()
            // A null body gives a null code, which is not 0, so it counts as a business failure.
            val ok = r?.code == 0
            if (!ok) AppLog.error("LogCenter") { "uploadLogZipToCloudbase business error: code=${r?.code} msg=${r?.message}" }
            else AppLog.info("LogCenter") { "uploadLogZipToCloudbase success: id=${r?.data?.fileId}, path=${r?.data?.cloudPath}" }
            return ok
        } else {
            AppLog.error("LogCenter") { "uploadLogZipToCloudbase HTTP ${resp.code()} - ${resp.message()}" }
            return false
        }
    } catch (t: Throwable) {
        // Network and I/O errors are logged and turned into false instead of being thrown to the
        // caller.
        AppLog.error("LogCenter") { "uploadLogZipToCloudbase failed: ${t.message}" }
        return false
    }
}
