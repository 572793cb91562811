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
import com.dormerex.NewTuner.ui.theme.dividerColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// State accessors of the logs page, its bundle refresh, share, delete, upload and export
// actions, and the switch shown on the page.
// Members used here but declared elsewhere in this file:
//   private suspend fun uploadLogZipToCloudbase(file: File): Boolean
//   fun setMessage(state: MutableState<String?>, s: String?)
//   private fun setSelectedBundle(state: MutableState<LogBundle?>, bundle: LogBundle?)
//   fun setUploadingBundleName(state: MutableState<String>, s: String)
//   private fun setTitleInput(state: MutableState<String>, s: String)
//   private fun setNoteInput(state: MutableState<String>, s: String)
//   fun isSwitchOn(state: State<Boolean>): Boolean
private fun bundles(state: MutableState<List<LogBundle>>) = state.value
private fun isExporting(state: MutableState<Boolean>) = state.value
fun setExporting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setUploading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isUploading(state: MutableState<Boolean>) = state.value
private fun message(state: MutableState<String?>) = state.value
private fun selectedBundle(state: MutableState<LogBundle?>) = state.value
private fun uploadingBundleName(state: MutableState<String>) = state.value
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
    // Read the selection before it is cleared below; the launched export keeps this captured
    // value.
    val target = selectedBundle(selectedBundle)
    if (uri != null && target != null) {
        scope.launch(Dispatchers.IO) {
            exportBundleTo(context, uri, target, message)
        }
    }
    // The selection is cleared even when the picker was cancelled (uri is null), so a later result
    // can never export a stale bundle.
    setSelectedBundle(selectedBundle, null)
}

fun refreshBundles(
    scope: CoroutineScope,
    repository: LogFilesRepository,
    bundles: MutableState<List<LogBundle>>,
) {
    scope.launch(Dispatchers.IO) {
        val result = repository.listBundles()
        // State is written only on Main; the list is read on IO.
        withContext(Dispatchers.Main) {
            updateBundles(result, bundles)
        }
    }
}

private fun shareBundle(
    context: Context,
    message: MutableState<String?>,
    bundle: LogBundle,
) {
    val file = bundle.file
    if (!file.exists()) {
        setMessage(message, "文件不存在：" + file.name)
        return
    }

    // getUriForFile throws if the file lies outside the provider's configured paths, and
    // startActivity throws if no app can handle the chooser; both become a message instead of a
    // crash.
    runCatching {
        // The authority is always packageName + ".fileprovider".
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "分享日志压缩包"))
    }.onFailure {
        setMessage(message, "分享失败：" + it.message)
    }
}

private fun requestExportToExternal(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    selectedBundle: MutableState<LogBundle?>,
    bundle: LogBundle,
) {
    // Must be stored before launching the picker, because onExportResult reads it back when the
    // document is created.
    setSelectedBundle(selectedBundle, bundle)
    val defaultName = bundle.file.name
    exportLauncher.launch(defaultName)
}

private fun deleteBundle(
    scope: CoroutineScope,
    repository: LogFilesRepository,
    message: MutableState<String?>,
    bundles: MutableState<List<LogBundle>>,
    bundle: LogBundle,
) {
    scope.launch(Dispatchers.IO) {
        repository.deleteBundle(bundle.file)
        // Runs after the delete on IO has finished, so any refresh there sees the file gone.
        withContext(Dispatchers.Main) {
            finishDelete(bundle, message, scope, repository, bundles)
        }
    }
}

private fun uploadBundle(
    scope: CoroutineScope,
    message: MutableState<String?>,
    uploading: MutableState<Boolean>,
    uploadingBundleName: MutableState<String>,
    bundle: LogBundle,
) {
    val file = bundle.file
    if (!file.exists()) {
        setMessage(message, "文件不存在：" + file.name)
        return
    }
    if (isUploading(uploading)) {
        setMessage(message, "正在上传，请稍候…")
        return
    }

    // The flag is set on the calling thread before the coroutine starts, so a second tap already
    // hits the isUploading check above.
    setUploading(uploading, true)
    setUploadingBundleName(uploadingBundleName, bundle.file.name)

    scope.launch(Dispatchers.IO) {
        // The catch ensures the uploading flag and bundle name are reset even when the upload
        // throws; otherwise every later upload would report "still uploading".
        try {
            val ok = uploadLogZipToCloudbase(file)
            withContext(Dispatchers.Main) {
                finishUpload(ok, uploading, uploadingBundleName, message)
            }
        } catch (t: Throwable) {
            withContext(Dispatchers.Main) {
                failUpload(t, uploading, uploadingBundleName, message)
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
    // Repeat taps while an export runs are ignored without any message.
    if (isExporting(exporting)) {
        return
    }
    // Capture and trim the dialog inputs before they are cleared a few lines below.
    val title = titleInput(titleInput).trim()
    val note = noteInput(noteInput).trim()
    setDialogShown(showExportDialog, false)
    setTitleInput(titleInput, "")
    setNoteInput(noteInput, "")
    setExporting(exporting, true)
    setMessage(message, null)
    scope.launch(Dispatchers.IO) {
        exportLogs(context, title, note, repository, appOnlySwitchState, exporting, message, scope, bundles)
    }
}

@Composable
private fun LogsSwitch(
    gpsSignalGreen : Color,
    scope: CoroutineScope,
    context: Context,
    appOnlySwitchState: State<Boolean>
) {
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
                // The switch never sets its own state; checked follows appOnlySwitchState, which
                // this IO call is expected to change.
                applySwitchState(context, value)
            }
        },
    )
}
