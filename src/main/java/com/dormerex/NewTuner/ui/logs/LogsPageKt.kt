/*
 * Renders the logs and feedback settings page and wires its controls to a log-files repository and
 * to helper actions such as refreshBundles, shareBundle and uploadBundle. LogsPage owns the page
 * state as remembered MutableState values and hands those same objects to LogsCardContent and the
 * helpers, so a write from any of them (packing flag, message text, bundle list) recomposes the
 * page. Every status string goes through saveMessage, which a keyed effect turns into a Toast and
 * then clears. Export is a two-step handshake: a bundle's file is parked in pendingSaveTarget
 * before the document picker opens, and the picker callback copies that file into the chosen Uri.
 * The file-logging switch mirrors a DataStore preference and hands each toggle to applyFileLogging
 * on the IO dispatcher.
 */
package com.dormerex.NewTuner.ui.logs

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.FileLogSink
import com.dormerex.NewTuner.logging.LogBundle
import com.dormerex.NewTuner.logging.LogFilesRepository
import com.dormerex.NewTuner.ui.common.BottomInsetsSpacer
import com.dormerex.NewTuner.ui.common.consumeVerticalSystemInsets
import com.dormerex.NewTuner.ui.settings.LocalBottomOverlayExtra
import com.dormerex.NewTuner.ui.theme.LocalAccentColor
import com.dormerex.NewTuner.ui.theme.CardBg as cardBg
import com.dormerex.NewTuner.ui.theme.DividerColor as dividerColor
import com.dormerex.NewTuner.ui.theme.PageBg as pageBg
import com.dormerex.NewTuner.ui.theme.TextPrimary as textPrimary
import com.dormerex.NewTuner.ui.theme.TextSecondary as textSecondary
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.ui.theme.ButtonInactiveBg as buttonInactiveBg
import com.dormerex.NewTuner.ui.theme.ButtonInactiveFg as buttonInactiveFg
import com.dormerex.NewTuner.ui.theme.TextPrimary
import com.dormerex.NewTuner.ui.utils.noRippleClick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * The settings shell passes its snackbar host, scope and top-bar flag; this page reports through
 * Toast and draws no top bar of its own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogsPage(
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    snackbarScope: CoroutineScope = rememberCoroutineScope(),
    showTopBar: Boolean = false,
) {
    // The activity context serves Toasts, the content resolver and sharing. The application
    // context goes to the repository, DataStore and log-sink calls.
    val context = LocalContext.current
    val appContext = context.applicationContext
    val bottomExtra = LocalBottomOverlayExtra.current
    // This scope is cancelled when LogsPage leaves composition, so packing, copying, deleting and
    // refreshing launched on it stop with the page.
    val scope = rememberCoroutineScope()
    // Runs once while the page stays composed; its result is not stored.
    remember { FileLogSink.logsRootDir(appContext) }
    val filesRepo = remember { LogFilesRepository(appContext) }
    // Starts empty and is filled by refreshBundles, so the list card shows its placeholder text
    // until the first load arrives.
    val bundles = remember { mutableStateOf<List<LogBundle>>(emptyList()) }
    // True while a pack is in flight; it keeps the dialog open, disables both pack buttons and
    // switches their label to the in-progress text.
    val isPacking = remember { mutableStateOf(false) }
    // isUploading and uploadingName are both handed to uploadBundle. The first disables every
    // bundle's action buttons, and the second picks which single row shows the uploading label.
    val isUploading = remember { mutableStateOf(false) }
    val uploadingName = remember { mutableStateOf<String?>(null) }
    // Single outlet for status text; any non-blank value set here becomes a short Toast and is
    // then reset to null.
    val saveMessage = remember { mutableStateOf<String?>(null) }
    // Holds the file to export between the Export tap and the picker result. It is plain
    // remembered state, so after activity recreation the callback sees null and reports a
    // cancelled save.
    val pendingSaveTarget = remember { mutableStateOf<File?>(null) }
    val shareTargetPath = remember { mutableStateOf<File?>(null) }

    // The dialog's input text lives outside the dialog, so it persists across dismiss and reopen
    // unless a caller blanks it.
    val showIssueDialog = remember { mutableStateOf(false) }
    val contactField = remember { mutableStateOf("") }
    val issueField = remember { mutableStateOf("") }
    // Built once with the device locale and reused by every row, giving year-month-day plus a
    // 24-hour hour:minute.
    val dtFormatter = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }

    // 文件日志开关状态，未读取到时默认关闭
    val fileLogEnabled by remember(appContext) {
        // Remembered per appContext so the mapped flow is built once rather than on every
        // recomposition, which would restart collection; collectAsState starts at false, so the
        // switch shows off until DataStore first emits.
        getAppDataStore(appContext).data.map { prefs -> prefs[PrefKeys.DEBUG_FILE_LOG_ENABLED] ?: false }
    }.collectAsState(initial = false)

    val appAccent = LocalAccentColor.current
    // Read once per composition so the effect below is keyed on the current text.
    val saveMessageText = saveMessage.value

    // Keying on the text makes the effect run whenever it changes, and resetting it to null
    // afterwards lets a repeated message show again. Deleting two bundles sets the same delete
    // message twice; the second Toast appears only because the first run put null back, so the
    // second assignment changes the key again. Blank or null text does nothing.
    LaunchedEffect(saveMessageText) {
        val msg = saveMessageText.orEmpty()
        if (msg.isNotBlank()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            saveMessage.value = null
        }
    }

    // Asks the system picker for a new zip document. launch receives the suggested file name, and
    // the callback gets the chosen Uri, or null when the user backs out.
    val createDocLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.CreateDocument("application/zip"),
        ) { uri: Uri? ->
            val file = pendingSaveTarget.value
            // Either the user cancelled or no file was parked; both cases report a cancelled save
            // without touching storage.
            if (uri == null || file == null) {
                saveMessage.value = "已取消保存"
                return@rememberLauncherForActivityResult
            }

            // The copy runs as a coroutine so the callback returns at once; the result message is
            // set only when the copy ends.
            scope.launch {
                try {
                    // use closes both streams even if a read or write throws, and the exception
                    // then lands in the catch below.
                    context.contentResolver.openOutputStream(uri)?.use { out ->
                        file.inputStream().use { input ->
                            val buf = ByteArray(8 * 1024)
                            // Copies in 8 KiB chunks until read returns -1 at end of file. A 20
                            // 000-byte zip is written as 8192, 8192 and 3616 bytes.
                            while (true) {
                                val r = input.read(buf)
                                if (r <= 0) break
                                out.write(buf, 0, r)
                            }
                        }
                    }
                    saveMessage.value = "已保存到外部存储"
                } catch (e: Exception) {
                    // Any exception, including one from openOutputStream, becomes a failure
                    // message; a null message falls back to the generic unknown-error text.
                    saveMessage.value = "保存失败：${e.message ?: "未知错误"}"
                } finally {
                    // Cleared on success and failure alike, so a later export cannot pick up a
                    // stale target.
                    pendingSaveTarget.value = null
                }
            }
        }

    // Keyed on Unit, so the list loads once each time the page enters composition; the scope is
    // passed along for refreshBundles to use.
    LaunchedEffect(Unit) {
        refreshBundles(scope, filesRepo, bundles)
    }

    // verticalScroll comes after the padding, so the padding stays fixed around the scrolling
    // content instead of scrolling with it.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(pageBg)
                .consumeVerticalSystemInsets()
                .padding(start = 16.dp, top = 10.dp, end = 16.dp)
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // AlertDialog draws in its own window, so its position inside this Column does not affect
        // the page layout.
        if (showIssueDialog.value) {
            AlertDialog(
                onDismissRequest = {
                    if (!isPacking.value) {
                        showIssueDialog.value = false
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = !isPacking.value,
                        onClick = {
                            isPacking.value = true
                            val contactText = contactField.value.trim()
                            val issueText = issueField.value.trim()

                            scope.launch {
                                // Trimmed fields that are blank are passed as null rather than as
                                // empty text. The call returns a Result, and the flag is cleared
                                // before the Result is inspected so the buttons re-enable on
                                // either outcome.
                                val res = filesRepo.copyLatestLogsIntoPersistentAndZip(
                                    contactText = contactText.ifBlank { null },
                                    issueText = issueText.ifBlank { null },
                                )
                                isPacking.value = false
                                // Only success reloads the list and closes the dialog. On failure
                                // the dialog stays open with the typed text intact, so the user
                                // can retry.
                                if (res.isSuccess) {
                                    refreshBundles(scope, filesRepo, bundles)
                                    showIssueDialog.value = false
                                    saveMessage.value = "日志已打包完成"
                                } else {
                                    // exceptionOrNull supplies the failure's cause; without a
                                    // message the generic unknown-error text is shown.
                                    saveMessage.value = "处理失败：${res.exceptionOrNull()?.message ?: "未知错误"}"
                                }
                            }
                        }
                    ) {
                        Text(if (isPacking.value) "正在打包…" else "保存并打包")
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            if (!isPacking.value) {
                                // Cancel is ignored during packing, matching onDismissRequest.
                                showIssueDialog.value = false
                            }
                        }
                    ) {
                        Text("取消")
                    }
                },
                title = { Text("提交问题与信息") },
                text = {
                    Column(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(max = 280.dp)
                                .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = "联系方式（QQ / 微信 / 邮箱 / 手机）：",
                            color = textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(4.dp))
                        // The fourth argument true makes the contact field single-line, so its
                        // maxLines defaults to 1.
                        SimpleInputField(
                            contactField.value,
                            { contactField.value = it },
                            Modifier.fillMaxWidth(),
                            true,
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = "遇到的问题：",
                            color = textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(4.dp))
                        // The issue field is multi-line, capped at 5 lines inside a fixed 120 dp
                        // box.
                        SimpleInputField(
                            issueField.value,
                            { issueField.value = it },
                            Modifier.fillMaxWidth().height(120.dp),
                            false,
                            5,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "我们需要您的问题描述来精准定位问题，并在必要时与您联系；您的联系方式将被严格保密，请放心填写。",
                            color = textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
            )
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors =
                CardDefaults.cardColors(
                    containerColor = cardBg,
                ),
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    text = "日志与反馈",
                    color = textPrimary,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "遇到问题时，可以开启文件日志并复现问题，然后保存并打包日志提交给我们。",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors =
                CardDefaults.cardColors(
                    containerColor = cardBg,
                ),
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text column the width left over after the Switch, so
                    // long text wraps instead of pushing the Switch off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "文件日志开关",
                            color = textPrimary,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "开启后，App 将把关键日志以 .log 文件的方式记录下，方便您将 BUG 日志收集打包提交给我们，以便及时排查问题并提升应用质量。",
                            color = textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Turning off minimum interactive size enforcement lets the Switch keep its
                    // own size instead of being padded out to a 48 dp touch target.
                    CompositionLocalProvider(
                        LocalMinimumInteractiveComponentEnforcement provides false,
                    ) {
                        // checked comes only from the preference flow, so tapping does not flip
                        // the switch locally; it changes when the flow emits a new value.
                        Switch(
                            checked = fileLogEnabled,
                            onCheckedChange = { enabled ->
                                scope.launch(Dispatchers.IO) { applyFileLogging(appContext, enabled) }
                            },
                            colors = SwitchDefaults.colors(checkedTrackColor = appAccent),
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors =
                CardDefaults.cardColors(
                    containerColor = cardBg,
                ),
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "反馈与信息上报",
                            color = textPrimary,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "点击右侧按钮填写联系方式与问题描述，应用会把关键日志收集打包，方便及时排查问题并提升应用质量。",
                            color = textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    CompositionLocalProvider(
                        LocalMinimumInteractiveComponentEnforcement provides false,
                    ) {
                        // This button opens the dialog without clearing the fields, so text from
                        // an earlier attempt is still there; the pack button in LogsCardContent
                        // blanks both fields first.
                        Button(
                            enabled = !isPacking.value,
                            colors =
                                ButtonDefaults.buttonColors(
                                    containerColor = appAccent,
                                    contentColor = Color.White,
                                ),
                            onClick = {
                                showIssueDialog.value = true
                            },
                        ) {
                            Text("保存并打包")
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = cardBg),
        ) {
            // The dialog flag and the two input states fill the slots named showConfirm,
            // confirmTitle and confirmMessage, so that card's pack button clears the contact and
            // issue text and opens this same dialog. The shared isPacking state keeps both pack
            // buttons in step.
            LogsCardContent(appAccent, scope, filesRepo, isPacking, saveMessage, bundles, showIssueDialog, contactField, issueField)
        }

        Spacer(Modifier.height(10.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors =
                CardDefaults.cardColors(
                    containerColor = cardBg,
                ),
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    text = "已生成的压缩包",
                    color = textPrimary,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "点击“分享”可以通过聊天工具发送，点击“导出”可以保存到外部存储（例如 Download 目录），点击“上传”可以将压缩包直接提交给我们。",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )

                Spacer(Modifier.height(8.dp))

                if (bundles.value.isEmpty()) {
                    Text(
                        text = "暂无压缩包。可以先点击上面的“保存并打包”。",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // A divider is drawn before every row except the first, so n bundles get n − 1
                    // dividers.
                    bundles.value.forEachIndexed { index, bundle ->
                        if (index > 0) {
                            Divider(
                                modifier = Modifier.padding(vertical = 4.dp),
                                thickness = 0.5.dp,
                                color = dividerColor,
                            )
                        }
                        // These remember calls sit inside the loop, so they are keyed by value as
                        // well as position; a row reformats when a different bundle lands at that
                        // index. createdAt is treated as epoch milliseconds by Date.
                        val timeText = remember(bundle.createdAt) { dtFormatter.format(Date(bundle.createdAt)) }
                        val sizeText = remember(bundle.sizeBytes) { filesRepo.formatSize(bundle.sizeBytes) }
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Text(
                                text = bundle.file.name,
                                color = textPrimary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                text = "$timeText · $sizeText",
                                color = textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Spacer(Modifier.height(4.dp))
                            CompositionLocalProvider(
                                LocalMinimumInteractiveComponentEnforcement provides false,
                            ) {
                                // All four actions are disabled while any upload is running, not
                                // only this bundle's upload.
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    TextButton(
                                        enabled = !isUploading.value,
                                        colors = ButtonDefaults.textButtonColors(contentColor = appAccent),
                                        onClick = {
                                            shareTargetPath.value = bundle.file
                                            shareBundle(context, saveMessage, bundle)
                                            shareTargetPath.value = null
                                        },
                                    ) {
                                        Text("分享")
                                    }
                                    // The file is parked before launch because the picker result
                                    // arrives in a separate callback that receives only the Uri.
                                    TextButton(
                                        enabled = !isUploading.value,
                                        colors = ButtonDefaults.textButtonColors(contentColor = appAccent),
                                        onClick = {
                                            pendingSaveTarget.value = bundle.file
                                            createDocLauncher.launch(bundle.file.name)
                                        },
                                    ) {
                                        Text("导出")
                                    }
                                    TextButton(
                                        enabled = !isUploading.value,
                                        colors = ButtonDefaults.textButtonColors(contentColor = appAccent),
                                        onClick = { uploadBundle(scope, saveMessage, isUploading, uploadingName, bundle) },
                                    ) {
                                        // The label changes only for the row whose file name
                                        // matches uploadingName; the other rows keep their label
                                        // but stay disabled through isUploading.
                                        Text(if (uploadingName.value == bundle.file.name) "上传中…" else "上传")
                                    }
                                    TextButton(
                                        enabled = !isUploading.value,
                                        colors = ButtonDefaults.textButtonColors(contentColor = appAccent),
                                        onClick = {
                                            scope.launch {
                                                // refreshBundles starts only after deleteBundle
                                                // returns, and the message is set after both calls.
                                                filesRepo.deleteBundle(bundle.file)
                                                refreshBundles(scope, filesRepo, bundles)
                                                saveMessage.value = "已删除压缩包"
                                            }
                                        },
                                    ) {
                                        Text("删除")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The third argument adds LocalBottomOverlayExtra to a 12 dp base, so an extra of 56 dp
        // gives 68 dp.
        BottomInsetsSpacer(false, 12.dp, 12.dp + bottomExtra)
    }
}

// Card body of the logs page: the header texts, the pack and clear buttons,
// and the clear link; the pack and clear work runs on the IO dispatcher.
private fun isPacking(state: MutableState<Boolean>): Boolean = state.value
/**
 * These setters write straight into the given state, and each write recomposes every reader, such
 * as the issue dialog in LogsPage.
 */
private fun setFlag(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun setFirstText(state: MutableState<String>, s: String) { state.value = s }
private fun setSecondText(state: MutableState<String>, s: String) { state.value = s }

/**
 * Draws inside the caller's card ColumnScope and keeps no state of its own; everything it changes
 * belongs to LogsPage.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColumnScope.LogsCardContent(
    accent: Color,
    scope: CoroutineScope,
    repo: LogFilesRepository,
    packing: MutableState<Boolean>,
    statusMsg: MutableState<String?>,
    bundles: MutableState<List<LogBundle>>,
    showConfirm: MutableState<Boolean>,
    confirmTitle: MutableState<String>,
    confirmMessage: MutableState<String>
) {
    Column(Modifier.padding(12.dp)) {
        Text("日志记录", color = textPrimary, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text("打开文件日志后，AppLog 将持续把关键日志写入本地文件，以便 App 在崩溃或进程被系统杀死后排查问题。您可以随时手动“保存并打包”，生成一个包含最近日志的压缩包。",
            color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(10.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A click during a pack returns early, on top of the enabled flag. Otherwise it blanks
            // both text states and raises the dialog flag, which in LogsPage are the contact
            // field, the issue field and showIssueDialog. While packing, the disabled colours drop
            // the container to 35% alpha and the text to 50%.
            Button(
                onClick = {
                    if (isPacking(packing)) return@Button
                    setFirstText(confirmTitle, "")
                    setSecondText(confirmMessage, "")
                    setFlag(showConfirm, true)
                },
                enabled = !isPacking(packing),
                shape = RoundedCornerShape(50),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accent, contentColor = Color.Black,
                    disabledContainerColor = accent.copy(alpha = 0.35f),
                    disabledContentColor = Color.Black.copy(alpha = 0.5f)
                ),
                modifier = Modifier.height(34.dp)
            ) { Text(if (isPacking(packing)) "正在打包…" else "保存并打包", fontWeight = FontWeight.Medium) }

            Button(
                onClick = { scope.launch(Dispatchers.IO) { clearLogFilesAndNotify(repo, statusMsg) } },
                enabled = false,
                shape = RoundedCornerShape(50),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = buttonInactiveBg, contentColor = buttonInactiveFg
                ),
                modifier = Modifier.height(34.dp)
            ) { `ComposableSingletons$LogsPageKt`.`lambda$917739089`(this) }
        }

        Spacer(Modifier.height(6.dp))

        // The same enforcement is switched off here so the text link is not padded to a 48 dp
        // target; noRippleClick handles the tap without a ripple.
        val local = LocalMinimumInteractiveComponentEnforcement
        CompositionLocalProvider(local provides false) {
            // Clearing runs on the IO dispatcher so file deletion stays off the main thread.
            // It receives the scope and the bundle list so that work can refresh the list.
            Text(
                "清空所有日志与压缩包",
                color = accent,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .noRippleClick { scope.launch(Dispatchers.IO) { clearAllLogFilesAndRefresh(repo, statusMsg, scope, bundles) } }
                    .padding(vertical = 4.dp)
            )
        }
    }
}

// Action row for one log bundle (share, export, upload, delete); a small spinner
// follows the delete action while this bundle is being uploaded.
@Composable
private fun LogBundleActions(
    context: Context,
    bundle: LogBundle,
    actionColor: Color,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    status: MutableState<String?>,
    exportTarget: MutableState<LogBundle?>,
    isUploading: MutableState<Boolean>,
    uploadingFile: MutableState<String?>,
    repository: LogFilesRepository,
    bundles: MutableState<List<LogBundle>>
) {
    // Text links with a 12 dp gap. Delete and the spinner share an inner row so the spinner sits
    // right beside the delete link.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "分享",
            color = actionColor,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .noRippleClick { shareBundle(context, status, bundle) }
                .padding(vertical = 4.dp)
        )
        Text(
            text = "导出",
            color = actionColor,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .noRippleClick { requestExportToExternal(exportLauncher, exportTarget, bundle) }
                .padding(vertical = 4.dp)
        )
        // uploadBundle receives isUploading and uploadingFile, the same two states that decide
        // whether the spinner below is shown.
        Text(
            text = "上传",
            color = actionColor,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .noRippleClick { uploadBundle(scope, status, isUploading, uploadingFile, bundle) }
                .padding(vertical = 4.dp)
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(vertical = 4.dp)
        ) {
            Text(
                text = "删除",
                color = actionColor,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.noRippleClick {
                    deleteBundle(scope, repository, status, bundles, bundle)
                }
            )
            // The spinner appears only while an upload is running and its file name equals this
            // bundle's, so the other rows show nothing.
            if (isUploading.value && uploadingFile.value == bundle.file.name) {
                Spacer(Modifier.width(4.dp))
                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(14.dp))
            }
        }
    }
}

/**
 * A bare BasicTextField with no border, label or placeholder, at least 32 dp tall.
 */
@Composable
private fun SimpleInputField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE
) {
    // maxLines defaults from singleLine: true gives 1, and false gives Int.MAX_VALUE unless a cap
    // is passed, as the issue field does with 5.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.heightIn(min = 32.dp),
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = TextPrimary),
        singleLine = singleLine,
        maxLines = maxLines,
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.CenterStart) {
                // decorationBox must call innerTextField exactly once or the editable text is not
                // drawn; the Box centres it vertically at the start edge.
                innerTextField()
            }
        }
    )
}
