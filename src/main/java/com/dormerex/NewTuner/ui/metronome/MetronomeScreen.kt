/*
 * Draws the metronome from two view-model flows, the screen state and the playlist state, and
 * sends every tap, drag and dialog result back to view-model methods. The only state held here is
 * which local dialogs are open. The subdivision and auto-rhythm dialogs work differently: flags in
 * the view-model state show them, and their controls edit draft fields through the select…Draft
 * calls until confirm or dismiss. Playlists load once on entry and are imported or exported
 * through document pickers. A lifecycle observer stops playback on ON_STOP unless background play
 * is on.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dormerex.NewTuner.R
import com.dormerex.NewTuner.ui.metronome.MetronomeViewModel.AutoMode
import com.dormerex.NewTuner.ui.metronome.MetronomeViewModel.BeatAccent
import com.dormerex.NewTuner.ui.metronome.MetronomeViewModel.BeatSubdivision
import com.dormerex.NewTuner.ui.theme.LocalAccentColor
import kotlinx.coroutines.launch

/**
 * The metronome page: bpm (buttons and horizontal drag), time signature, beat dots (tap cycles the
 * accent), subdivision, tap tempo, play/stop, the counter, auto rhythm, background play and the
 * playlists (import and export through the document pickers).
 */
@Composable
fun MetronomeScreen(vm: MetronomeViewModel) {
    val state by vm.uiState.collectAsState()
    val playlists by vm.playlistState.collectAsState()
    val accent = LocalAccentColor.current
    val haptic: HapticFeedback = LocalHapticFeedback.current
    // This scope is tied to the composition, so import, export and drag coroutines launched on it
    // are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    var showTs by remember { mutableStateOf(false) }
    // Holds the playlist being renamed; null means the rename dialog is closed.
    var nameDialogFor by remember { mutableStateOf<PlaylistItem?>(null) }
    var saveDialog by remember { mutableStateOf(false) }

    val lifecycleOwner = LocalLifecycleOwner.current
    val activity = LocalContext.current as? Activity
    // The observer below is created once, so it reads bgPlayEnabled through this holder to see the
    // current state rather than the value it had when registered.
    val uiLatest = rememberUpdatedState(state)
    // Keyed on the lifecycle owner, so a new owner disposes the old effect and registers a fresh
    // observer.
    DisposableEffect(lifecycleOwner) {
        // Without background play, leaving the app stops the local playback.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && !uiLatest.value.bgPlayEnabled) vm.stopPlayback("ui_on_stop")
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The value returned from a DisposableEffect block is the dispose handler, run when the
        // key changes or the screen leaves composition. It receives the owner, the observer, the
        // activity, the view model and the latest state.
        MetronomeLifecycleDisposable(lifecycleOwner, observer, activity, vm, uiLatest)
    }
    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadPlaylists() }
    val context = LocalContext.current
    val resolver = context.contentResolver
    // A cancelled picker gives a null uri, and then nothing happens.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            scope.launch {
                // Three cases reach onFailure and show the toast: a null input stream, a null
                // result from importPlaylist (through the two !!), or a thrown error.
                runCatching { resolver.openInputStream(it)!!.use { input -> vm.importPlaylist(input) }!! }
                    .onFailure { Toast.makeText(context, "导入失败", Toast.LENGTH_SHORT).show() }
            }
        }
    }
    // The selected id is read when the picker returns, not when it was launched. With no selection
    // or a cancelled picker, nothing is written.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val id = playlists.selectedId
        if (uri != null && id != null) scope.launch {
            // A null output stream skips the export without any toast; only a thrown error shows
            // one.
            runCatching { resolver.openOutputStream(uri)?.use { vm.exportPlaylist(id, it) } }
                .onFailure { Toast.makeText(context, "导出失败", Toast.LENGTH_SHORT).show() }
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { vm.minus() }) { Text("-") }
            Text(
                state.bpmText,
                fontSize = 56.sp,
                modifier = Modifier.padding(horizontal = 16.dp).pointerInput(Unit) {
                    // The pointerInput block is keyed on Unit, so the gesture handler starts once
                    // and keeps the haptic and scope it first captured. The 24 dp distance is
                    // converted to pixels before it is handed to the handler.
                    TempoAdjustDragHandler(haptic, 24.dp.toPx(), { vm.changeBpmBy(it) }, scope)(this)
                }
            )
            OutlinedButton(onClick = { vm.plus() }) { Text("+") }
        }
        Text(state.timeSignatureText, fontSize = 24.sp, modifier = Modifier.clickable { showTs = true }.padding(8.dp))
        // playBeat1Based counts from 1, so beat 3 marks dot index 2. When stopped, -1 is passed,
        // which matches no dot, so none is enlarged.
        BeatDots(state.beatAccents, if (state.isPlaying) state.playBeat1Based - 1 else -1, accent) { vm.cycleBeatAccent(it) }
        TextButton(onClick = { vm.openSubdivisionDialog() }, enabled = state.subdivisionEnabled) {
            Text("细分 · ${subdivisionLabel(state.beatSubdivision)}")
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { vm.tap() }) { Text("${stringResource(R.string.metronome_tap)} ${state.tapBpmText}") }
            Button(onClick = { vm.togglePlayback() }) { Text(if (state.isPlaying) "■" else "▶") }
        }
        Text(
            "${state.countLabelText} ${state.playCountDisplayText}",
            modifier = Modifier.clickable { vm.toggleCountMode() }.padding(8.dp)
        )
        Text("${state.autoStepText} · ${state.autoEveryText}", modifier = Modifier.clickable { vm.openAutoRhythmDialog() }.padding(8.dp))
        // Both the row and the switch set the flag. The row sends the negation of the current
        // value; the switch sends its new checked value.
        Row(Modifier.clickable { vm.setBgPlayEnabled(!state.bgPlayEnabled) }, verticalAlignment = Alignment.CenterVertically) {
            Text("后台播放", modifier = Modifier.padding(end = 8.dp))
            Switch(checked = state.bgPlayEnabled, onCheckedChange = { vm.setBgPlayEnabled(it) })
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.metronome_title), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Saving is disabled while a save is in progress.
            TextButton(onClick = { saveDialog = true }, enabled = !playlists.isSaving) { Text(stringResource(R.string.metronome_save_playlist)) }
            TextButton(onClick = { importLauncher.launch(arrayOf("application/json", "*/*")) }) { Text("导入") }
            // The suggested file name is the selected item's name followed by ".json".
            TextButton(
                onClick = { exportLauncher.launch(playlists.items.firstOrNull { it.id == playlists.selectedId }?.name + ".json") },
                enabled = playlists.selectedId != null
            ) { Text("导出") }
        }
        playlists.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val items = playlists.items
        // Selecting calls selectPlaylist, rename stores the item in nameDialogFor, and delete
        // passes the item's id to deletePlaylist.
        val content = PlaylistItemContent(
            items, playlists.selectedId, false, playlists.applyingId, false, {},
            { vm.selectPlaylist(it) }, { nameDialogFor = it }, { vm.deletePlaylist(it.id) }
        )
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // The key lambda returns item.id. LazyColumn requires unique keys, so two items with
            // the same id would fail at layout.
            items(items.size, PlaylistItemKeyFunction({ _, item -> item.id }, items), PlaylistItemContentTypeFunction(items)) {
                content.invoke(this, it)
            }
        }
    }

    // Both confirm and dismiss close the picker; only confirm calls updateTimeSignature.
    if (showTs) {
        TimeSignaturePickerDialog(state.timeSigNum, state.timeSigDen, { showTs = false }) { n, d ->
            vm.updateTimeSignature(n, d)
            showTs = false
        }
    }
    if (state.showSubdivDialog) {
        AlertDialog(
            onDismissRequest = { vm.dismissSubdivisionDialog() },
            confirmButton = { TextButton(onClick = { vm.confirmSubdivisionDialog() }) { Text(stringResource(R.string.metronome_ok)) } },
            dismissButton = { TextButton(onClick = { vm.dismissSubdivisionDialog() }) { Text(stringResource(R.string.metronome_cancel)) } },
            title = { Text("节拍细分") },
            text = {
                Column {
                    // One radio row is shown for each enum value, in declaration order.
                    BeatSubdivision.values().forEach { type ->
                        ChoiceRow(subdivisionLabel(type), state.subdivDraft == type) { vm.selectSubdivisionDraft(type) }
                    }
                }
            }
        )
    }
    if (state.showAutoDialog) {
        AlertDialog(
            onDismissRequest = { vm.dismissAutoRhythmDialog() },
            confirmButton = { TextButton(onClick = { vm.confirmAutoRhythmDialog() }) { Text(stringResource(R.string.metronome_ok)) } },
            dismissButton = { TextButton(onClick = { vm.dismissAutoRhythmDialog() }) { Text(stringResource(R.string.metronome_cancel)) } },
            title = { Text("自动节奏") },
            text = {
                Column {
                    Row(Modifier.clickable { vm.selectAutoEnabledDraft(!state.autoDraftEnabled) }, verticalAlignment = Alignment.CenterVertically) {
                        Text("启用", modifier = Modifier.weight(1f))
                        Switch(checked = state.autoDraftEnabled, onCheckedChange = { vm.selectAutoEnabledDraft(it) })
                    }
                    ChoiceRow("按小节", state.autoDraftMode == AutoMode.BARS) { vm.selectAutoModeDraft(AutoMode.BARS) }
                    ChoiceRow("按时间", state.autoDraftMode == AutoMode.TIME) { vm.selectAutoModeDraft(AutoMode.TIME) }
                    // Only the fields of the selected draft mode are shown. BARS edits a step and
                    // a bar count; TIME edits a step, minutes and seconds.
                    if (state.autoDraftMode == AutoMode.BARS) {
                        NumberField("每次变化 (BPM)", state.autoDraftStepBpmBars) { vm.selectAutoStepBarsDraft(it) }
                        NumberField("每几小节", state.autoDraftEveryBars) { vm.selectAutoEveryBarsDraft(it) }
                    } else {
                        NumberField("每次变化 (BPM)", state.autoDraftStepBpmTime) { vm.selectAutoStepTimeDraft(it) }
                        NumberField("分", state.autoDraftMinutes) { vm.selectAutoMinutesDraft(it) }
                        NumberField("秒", state.autoDraftSeconds) { vm.selectAutoSecondsDraft(it) }
                    }
                }
            }
        )
    }
    if (saveDialog) {
        // The dialog flag is cleared first. A null name (cancel) saves nothing.
        NameDialog("") { name -> saveDialog = false; name?.let { vm.saveCurrentToPlaylist(it) } }
    }
    // The rename dialog opens prefilled with the item's current name and clears nameDialogFor on
    // either outcome.
    nameDialogFor?.let { item ->
        NameDialog(item.name) { name -> nameDialogFor = null; name?.let { vm.renamePlaylist(item.id, it) } }
    }
}

/**
 * This is an expression when over the enum, so adding a BeatSubdivision value will not compile
 * until it gets a label here.
 */
private fun subdivisionLabel(type: BeatSubdivision): String = when (type) {
    BeatSubdivision.NONE -> "无"
    BeatSubdivision.DIV2 -> "二等分"
    BeatSubdivision.DIV3 -> "三连音"
    BeatSubdivision.DIV3_SKIP_MID -> "三连音（省中间）"
    BeatSubdivision.DIV4 -> "四等分"
    BeatSubdivision.DIV4_SKIP_MID2 -> "四等分（省中间两个）"
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The row and its radio button call the same handler, so tapping anywhere on the row selects
    // it.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label)
    }
}

/** A whole-number field; while the text is not a number (empty, a lone minus) the value stays as it is. */
@Composable
private fun NumberField(label: String, value: Int, onValue: (Int) -> Unit) {
    // Keyed on value, so an outside change resets the text. For example, typing "012" reports 12;
    // if the value was already 12 the key is unchanged and "012" stays, but from 5 the text resets
    // to "12".
    var text by remember(value) { mutableStateOf(value.toString()) }
    OutlinedTextField(
        text, { text = it; it.toIntOrNull()?.let(onValue) }, label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
}

/** One dot a beat: filled strong, ringed secondary, plain weak, faint rest; the playing beat is enlarged. */
@Composable
private fun BeatDots(accents: List<BeatAccent>, current: Int, color: Color, onDotClick: (Int) -> Unit) {
    val layout = BeatDotsLayout(dotSize = 22.dp, dotGap = 10.dp, rowGap = 10.dp)
    // More than seven beats splits into two rows, and the top row takes the extra dot. For 9 beats
    // the top row has 5 and the bottom 4.
    val twoRows = accents.size > 7
    val topCount = if (twoRows) (accents.size + 1) / 2 else accents.size
    val density = LocalDensity.current
    // The tap handler is remembered across recompositions, so it reads the click callback through
    // this holder to call the latest one.
    val onClick = rememberUpdatedState(onDotClick)
    // The handler is rebuilt only when the accents or the density change. That matters because it
    // must use the same row split as the drawing below.
    val handler = remember(accents, density) { BeatIndicatorTapHandler(density, layout, accents, twoRows, topCount, onClick) }
    Column(
        Modifier.pointerInput(accents, handler),
        verticalArrangement = Arrangement.spacedBy(layout.rowGap),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With one row the second range is empty and is dropped, so no empty Row is drawn.
        listOf(0 until topCount, topCount until accents.size).filter { !it.isEmpty() }.forEach { range ->
            Row(horizontalArrangement = Arrangement.spacedBy(layout.dotGap)) {
                for (i in range) {
                    // The playing dot grows by 20 %, from 22 dp to 26.4 dp.
                    val size = if (i == current) layout.dotSize * 1.2f else layout.dotSize
                    val fill = when (accents[i]) {
                        BeatAccent.STRONG -> color
                        BeatAccent.SECONDARY -> color.copy(alpha = 0.55f)
                        BeatAccent.WEAK -> color.copy(alpha = 0.2f)
                        BeatAccent.REST -> Color.Transparent
                    }
                    // Every dot has a 2 dp border in full colour, so a rest dot (transparent fill)
                    // still shows as a ring.
                    Box(Modifier.size(size).background(fill, CircleShape).border(2.dp, color, CircleShape))
                }
            }
        }
    }
}

/** A playlist row: number, name, select on click, rename and delete. */
@Composable
fun PlaylistRow(
    indexNo: Int,
    item: PlaylistItem,
    selected: Boolean,
    selectedDirty: Boolean,
    isApplyingThisItem: Boolean,
    locked: Boolean,
    onLockedClick: () -> Unit,
    onSelect: () -> Unit,
    onEditName: () -> Unit,
    onDelete: () -> Unit
) {
    val accent = LocalAccentColor.current
    // When locked, a row tap calls onLockedClick instead of onSelect.
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) accent.copy(alpha = 0.15f) else Color.Transparent)
            .clickable { if (locked) onLockedClick() else onSelect() }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("$indexNo.", modifier = Modifier.padding(end = 8.dp))
        // The BPM suffix appears only when bpm is set. The signature appears only when both tsNum
        // and tsDen are set.
        val bpm = item.config.bpm?.let { " · $it BPM" }.orEmpty()
        val ts = if (item.config.tsNum != null && item.config.tsDen != null) " · ${item.config.tsNum}/${item.config.tsDen}" else ""
        // For example: "Song * · 120 BPM · 4/4 …". The star marks a dirty selection and the
        // ellipsis marks the item being applied.
        Text(item.name + (if (selectedDirty) " *" else "") + bpm + ts + (if (isApplyingThisItem) " …" else ""), modifier = Modifier.weight(1f))
        TextButton(onClick = onEditName) { Text(stringResource(R.string.metronome_rename)) }
        TextButton(onClick = onDelete) { Text(stringResource(R.string.metronome_delete)) }
    }
}

/** Asks for a playlist name; [onDone] gets null on cancel. */
@Composable
private fun NameDialog(initial: String, onDone: (String?) -> Unit) {
    // This is remembered without a key, so initial is read only when the dialog enters
    // composition. Reopening the dialog reads it again.
    var text by remember { mutableStateOf(initial) }
    // Confirm is disabled for blank text. The text is passed on as typed, without trimming.
    AlertDialog(
        onDismissRequest = { onDone(null) },
        confirmButton = { TextButton(onClick = { onDone(text) }, enabled = text.isNotBlank()) { Text(stringResource(R.string.metronome_ok)) } },
        dismissButton = { TextButton(onClick = { onDone(null) }) { Text(stringResource(R.string.metronome_cancel)) } },
        title = { Text(stringResource(R.string.metronome_playlist_name)) },
        text = { OutlinedTextField(text, { text = it }, singleLine = true) }
    )
}
