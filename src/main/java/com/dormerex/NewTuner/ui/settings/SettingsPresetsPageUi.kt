/*
 * Shows the settings-presets screen and its top-bar actions. The actions open system file pickers
 * and pass the chosen Uri to the view model. The page lists system and user presets from
 * viewModel.ui, and row buttons call the view model's request methods. Which single dialog is
 * visible depends only on viewModel.dialog, rendered by PresetsDialog. Each dialog's buttons
 * report back through dismiss, confirm, apply and resolve calls. One-shot events are handed to
 * handleSettingsPresetsUiEvent.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.ui.settings.SettingsPresetsViewModel.ConflictAction
import com.dormerex.NewTuner.ui.settings.SettingsPresetsViewModel.DialogState
import com.dormerex.NewTuner.ui.settings.SettingsPresetsViewModel.PresetSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Short alias for the object that supplies the fixed composable content used by the icon buttons,
 * titles and dialog buttons below.
 */
private typealias Singletons = `ComposableSingletons$SettingsPresetsPageKt`

/** Top bar actions of the presets page: save the current settings, import a package, export all. */
@Composable
fun PresetsTopBarActions(viewModel: SettingsPresetsViewModel) {
    // The resolver is read during composition and captured by the picker callbacks, which run
    // later.
    val resolver = LocalContext.current.contentResolver
    // A null uri means the user cancelled the picker, and nothing happens.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.importFromFile(resolver, it) }
    }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { viewModel.exportToTree(resolver, it) }
    }
    Row {
        IconButton(onClick = viewModel::openCreateDialog) { Box(content = Singletons.`lambda$288570576`) }
        IconButton(onClick = { importLauncher.launch(arrayOf("*/*")) }) { Box(content = Singletons.`lambda$_817959303`) }
        // null gives the folder picker no starting location. The chosen tree uri goes to
        // exportToTree.
        IconButton(onClick = { exportLauncher.launch(null) }) { Box(content = Singletons.`lambda$_1110345128`) }
    }
}

/** Settings presets: system and user presets (tap to apply), rename, delete, and the page's dialogs. */
@Composable
fun SettingsPresetsPage(viewModel: SettingsPresetsViewModel, backgroundColor: Color, padding: Dp) {
    val ui by viewModel.ui.collectAsState()
    val dialog by viewModel.dialog.collectAsState()
    val context = LocalContext.current
    // Keyed on viewModel, so one collector runs per view-model instance. Each event is handled
    // with the context captured here.
    LaunchedEffect(viewModel) { viewModel.events.collect { handleSettingsPresetsUiEvent(context, it) } }

    Box(Modifier.fillMaxSize().background(backgroundColor)) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = padding)) {
            item { SectionTitle("系统预设") }
            // LazyColumn needs unique keys across all items. The "s_" prefix stops a system id
            // from clashing with a user id, for example 3 becomes "s_3". System rows never show
            // the matched check.
            items(ui.systemItems, key = { "s_" + it.id }) { p ->
                PresetRow(p.name, p.subtitle, matched = false, onClick = { viewModel.requestApplySystem(p.id) })
            }
            item { SectionTitle("我的预设") }
            // The empty hint appears only after loading ends, so it does not flash while presets
            // are still loading.
            if (!ui.loading && ui.items.isEmpty()) item { Text("暂无预设，点右上角 + 保存当前设置", Modifier.padding(16.dp)) }
            items(ui.items, key = { it.id }) { p ->
                PresetRow(p.name, p.subtitle, p.matched, onClick = { viewModel.requestApply(p.id) }) {
                    IconButton(onClick = { viewModel.requestEditTitle(p.id, p.name) }) { Icon(Icons.Default.Edit, "编辑标题") }
                    IconButton(onClick = { viewModel.requestDelete(p.id) }) { Icon(Icons.Default.Delete, "删除") }
                }
            }
        }
        // busyText is drawn over the list at the bottom center while it is non-null.
        ui.busyText?.let { Text(it, Modifier.align(Alignment.BottomCenter).padding(16.dp)) }
    }
    // Placed outside the Box because AlertDialog opens in its own window, whatever its place in
    // the layout.
    PresetsDialog(viewModel, dialog)
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp), style = MaterialTheme.typography.labelLarge)
}

@Composable
private fun PresetRow(name: String, subtitle: String, matched: Boolean, onClick: () -> Unit, actions: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
        if (matched) Icon(Icons.Default.Check, "当前设置")
        actions()
    }
    HorizontalDivider()
}

@Composable
private fun PresetsDialog(viewModel: SettingsPresetsViewModel, dialog: DialogState?) {
    when (dialog) {
        // The default name is the quoted literal prefix followed by the current date and time to
        // the minute, in the device's default locale.
        DialogState.Create -> NameDialog(
            SimpleDateFormat("'预设' yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date()),
            Singletons.`lambda$335378224`, Singletons.`lambda$569321669`, Singletons.`lambda$932788167`,
            viewModel::dismissDialog, viewModel::createPreset
        )
        is DialogState.EditTitle -> NameDialog(
            dialog.currentName, Singletons.`lambda$1900513740`, Singletons.`lambda$800422569`, Singletons.`lambda$_147629397`,
            viewModel::dismissDialog
        ) { viewModel.renameTitle(dialog.presetId, it) }
        is DialogState.ConfirmDelete -> ConfirmDialog("删除预设", "删除后无法恢复，确定删除？", viewModel::dismissDialog) {
            viewModel.deletePreset(dialog.presetId)
        }
        is DialogState.ConfirmApply -> ConfirmDialog(
            "应用预设",
            if (dialog.source == PresetSource.SYSTEM) "将当前设置替换为系统预设？" else "将当前设置替换为该预设？",
            viewModel::dismissDialog
        ) { viewModel.applyPreset(dialog.source, dialog.presetId) }
        is DialogState.ImportSelectContents -> {
            // Keyed on the dialog object, so each new import selection starts checked for exactly
            // the contents the package holds. A content type the package lacks stays unchecked and
            // has no row.
            var presets by remember(dialog) { mutableStateOf(dialog.hasPresets) }
            var playlist by remember(dialog) { mutableStateOf(dialog.hasPlaylist) }
            AlertDialog(
                onDismissRequest = viewModel::cancelImportSelection,
                title = Singletons.`lambda$_481172881`,
                text = {
                    Column {
                        if (dialog.hasPresets) CheckRow("预设（${dialog.presetCount}）", presets) { presets = it }
                        if (dialog.hasPlaylist) CheckRow("播放列表（${dialog.playlistCount}，将替换现有）", playlist) { playlist = it }
                    }
                },
                confirmButton = { TextButton({ viewModel.confirmImportSelection(presets, playlist) }, content = Singletons.`lambda$557171176`) },
                dismissButton = { TextButton(viewModel::cancelImportSelection, content = Singletons.`lambda$1961040362`) },
            )
        }
        is DialogState.ImportConflict -> {
            // "Apply to all" starts unchecked for every new conflict dialog.
            var applyToAll by remember(dialog) { mutableStateOf(false) }
            AlertDialog(
                onDismissRequest = {},
                title = Singletons.`lambda$_1812325183`,
                text = {
                    Column {
                        Text("“${dialog.entry.parsedName}”与已有预设“${dialog.updateTargetName}”配置一致。")
                        CheckRow("后续冲突都这样处理", applyToAll) { applyToAll = it }
                    }
                },
                confirmButton = {
                    Row {
                        TextButton({ viewModel.resolveImportConflict(ConflictAction.SKIP, applyToAll) }, content = Singletons.`lambda$2077342814`)
                        TextButton({ viewModel.resolveImportConflict(ConflictAction.COPY, applyToAll) }, content = Singletons.`lambda$_335835563`)
                        TextButton({ viewModel.resolveImportConflict(ConflictAction.UPDATE, applyToAll) }, content = Singletons.`lambda$1136443030`)
                    }
                },
            )
        }
        is DialogState.SaveConflict -> AlertDialog(
            onDismissRequest = { viewModel.resolveSaveConflict(ConflictAction.SKIP) },
            title = Singletons.`lambda$_647006984`,
            text = { Text("当前设置与预设“${dialog.updateTargetName}”一致。") },
            confirmButton = {
                Row {
                    TextButton({ viewModel.resolveSaveConflict(ConflictAction.SKIP) }, content = Singletons.`lambda$_148115819`)
                    TextButton({ viewModel.resolveSaveConflict(ConflictAction.COPY) }, content = Singletons.`lambda$378441356`)
                    TextButton({ viewModel.resolveSaveConflict(ConflictAction.UPDATE) }, content = Singletons.`lambda$17981645`)
                }
            },
        )
        null -> Unit
    }
}

@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the checkbox toggles; tapping the label does nothing.
        Checkbox(checked, onChange)
        Text(label)
    }
}

/**
 * Confirming does not close the dialog here. It stays up until the view model changes the dialog
 * state.
 */
@Composable
private fun ConfirmDialog(title: String, text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onConfirm) { Text("确定") } },
        dismissButton = { TextButton(onDismiss, content = Singletons.`lambda$1135973483`) },
    )
}

@Composable
private fun NameDialog(
    initial: String,
    title: @Composable () -> Unit,
    confirm: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    dismiss: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The typed name resets whenever initial changes, for example when a different preset is
    // opened for editing.
    var name by remember(initial) { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = { OutlinedTextField(name, { name = it }, singleLine = true) },
        confirmButton = { TextButton({ onSave(name) }, enabled = name.isNotBlank(), content = confirm) },
        dismissButton = { TextButton(onDismiss, content = dismiss) },
    )
}
