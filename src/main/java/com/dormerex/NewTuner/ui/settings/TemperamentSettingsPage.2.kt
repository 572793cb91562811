/*
 * Shows the temperament settings screen and keeps a local edit state that is compared against a
 * saved baseline. The baseline comes from the app DataStore, which is turned into a
 * TemperamentSnapshot and adopted on first load. Edits are mirrored into an activity-scoped draft
 * view model, and the draft is restored after recreation unless the stored temperament has changed
 * since. Leaving by system back, or through leaveCoordinator requests, opens a save dialog when
 * edits differ from the baseline. Each switch helper then records the chosen values as the new
 * baseline and clears the draft.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.emptyPreferences
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.theme.PageBg
import com.dormerex.NewTuner.ui.theme.ProvideAccentColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

@Composable
fun TemperamentSettingsPage(
    values: PaddingValues = PaddingValues(0.dp),
    showHeader: Boolean = false,
    topGap: Dp = 0.dp,
    bottomGap: Dp = 0.dp,
    leaveCoordinator: TemperamentLeaveCoordinatorViewModel
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Clears focus with force = true, so a focused text field gives up focus even if it would
    // resist, and then hides the soft keyboard if a controller exists.
    fun dismissKeyboardNow(focusManager: FocusManager, keyboardController: SoftwareKeyboardController?) {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }

    // Starts from emptyPreferences() until the first DataStore emission, so every key reads as
    // null and the snapshot effect below sets dsSnapshot to null on that first pass.
    val ds = getAppDataStore(context).data.collectAsState(initial = emptyPreferences()).value
    val density = LocalDensity.current

    // Stays null until the stored preferences hold at least one temperament key; the baseline
    // effect waits on it.
    var dsSnapshot by remember {
        mutableStateOf<TemperamentSnapshot?>(null)
    }

    // Rebuild the stored temperament snapshot whenever the preferences change.
    LaunchedEffect(ds) {
        val rawMode = ds[PrefKeys.TEMPERAMENT]
        val rawPresetId = ds[PrefKeys.TEMPERAMENT_PRESET]
        val dsName = ds[PrefKeys.TEMPERAMENT_NAME]
        val rawOffsets = ds[PrefKeys.CENTS_OFFSETS]

        // If none of the four keys is stored, no snapshot exists and the page keeps its defaults.
        if (rawMode == null && rawPresetId == null && dsName == null && rawOffsets == null) {
            dsSnapshot = null
            return@LaunchedEffect
        }

        // Splits and trims the stored list, then pads or cuts it to exactly 12 entries. For
        // example, "1, -2,3" gives "1","-2","3" followed by nine empty strings. A null value gives
        // twelve empty strings.
        val dsOffsets = withContext(Dispatchers.Default) {
            val list = rawOffsets?.split(",")?.map { it.trim() } ?: emptyList()
            List(12) { i -> list.getOrNull(i) ?: "" }
        }

        // A non-blank stored name wins. Otherwise the raw mode is used, and a missing or blank
        // mode falls back to "十二平均律".
        val name = dsName.takeIf { !it.isNullOrBlank() } ?: when {
            rawMode.isNullOrBlank() -> "十二平均律"
            rawMode == "十二平均律" -> "十二平均律"
            rawMode == "固定音分" -> "固定音分"
            rawMode == "相对音分" -> "相对音分"
            else -> rawMode
        }

        // An unknown raw mode falls back to the name. If neither matches "十二平均律" or "固定音分", the
        // mode is "相对音分". For example, rawMode "X" with no stored name gives name "X" and mode
        // "相对音分".
        val mode = when {
            rawMode == "十二平均律" -> "十二平均律"
            rawMode == "固定音分" -> "固定音分"
            rawMode == "相对音分" -> "相对音分"
            name == "十二平均律" -> "十二平均律"
            name == "固定音分" -> "固定音分"
            else -> "相对音分"
        }

        // A preset id is kept only in "相对音分" mode; every other mode, and a blank id, maps to
        // TemperamentPreset.Custom.id.
        val presetId = when {
            mode != "相对音分" -> TemperamentPreset.Custom.id
            rawPresetId.isNullOrBlank() -> TemperamentPreset.Custom.id
            else -> rawPresetId
        }

        dsSnapshot = TemperamentSnapshot(mode, presetId, name, dsOffsets)
    }

    // Becomes true once the first non-null snapshot has been adopted as the baseline. Until then
    // draft restore, draft writes and hasUnsaved are all held off.
    var snapshotLoaded by remember { mutableStateOf(false) }
    // Prefer the activity as owner so the draft survives configuration changes.
    val draftVm: TemperamentDraftViewModel =
        (LocalContext.current.findActivity() as? ComponentActivity)?.let {
            viewModel<TemperamentDraftViewModel>(viewModelStoreOwner = it)
        } ?: viewModel()
    // These defaults survive recreation but are overwritten when the first snapshot is adopted.
    var selectedTemperament by rememberSaveable { mutableStateOf("十二平均律") }
    var selectedPresetId by rememberSaveable { mutableStateOf(TemperamentPreset.Custom.id) }
    // Kept in plain remember, so after recreation the draft is checked again once.
    var restoredOnce by remember { mutableStateOf(false) }
    val draft by draftVm.draft.collectAsState()
    // An unparseable stored hex value falls back to the same yellow given as the default string.
    val accentHex = ds[PrefKeys.ACCENT_COLOR_HEX] ?: "#FFC300"
    val accent = remember(accentHex) {
        runCatching {
            Color(android.graphics.Color.parseColor(accentHex))
        }.getOrElse {
            Color(0xFFFFC300)
        }
    }

    // Holds the user's typed offsets, where an empty string means "use the reference value". The
    // list saver lets the typed values survive recreation.
    var centsOffsets by rememberSaveable(stateSaver = listSaver<List<String>, String>(save = { ArrayList(it) }, restore = { it.toList() })) { mutableStateOf(List(12) { "" }) }
    // Holds the reference offsets from the stored snapshot or the chosen preset. Blank cells in
    // centsOffsets fall back to these.
    var refOffsets by remember { mutableStateOf(List(12) { "0" }) }
    // These three fields form the saved baseline. hasUnsaved compares the current selection
    // against them, and each switch helper overwrites them.
    var lastSavedTemperament by remember { mutableStateOf("十二平均律") }
    var lastSavedOffsets by remember { mutableStateOf(List(12) { "0" }) }
    var lastSavedPresetId by remember { mutableStateOf(TemperamentPreset.Custom.id) }
    var centsErrors by remember { mutableStateOf(List(12) { false }) }
    var refErrors by remember { mutableStateOf(List(12) { false }) }
    var editorsReady by remember { mutableStateOf(true) }
    // Saveable, so the 450 ms editor delay happens at most once even across configuration changes.
    var editorsDeferralDone by rememberSaveable { mutableStateOf(false) }
    var centsWidth by remember { mutableStateOf(0) }

    val valW = with(density) { centsWidth.toDp() }
    val labelW = 48.dp
    val minBottomPad = 24.dp
    // The bottom padding is at least 24 dp; for example, topGap 8 dp with bottomGap 10 dp still
    // gives 24 dp.
    val bottomPad = maxOf(bottomGap + topGap, minBottomPad)
    val listState = rememberLazyListState()
    val rowGap = 6.dp
    val stickyHeight = maxOf(valW, labelW) + rowGap + bottomPad

    // Holds whichever dialog is showing; null means none. It is stored in the draft by enum name.
    var activeDialog by remember { mutableStateOf<DialogKind?>(null) }
    // Set after a draft restore. The next leave request is then approved without a dialog, and the
    // next back press only clears the flag.
    var suppressAutoDialogsOnce by remember { mutableStateOf(false) }
    // Tells the Apply dialog what to do after saving: finish a system back, answer a pending leave
    // request, or nothing.
    var leaveReason by rememberSaveable { mutableStateOf(LeaveReason.SystemBack) }
    // Starts true so no draft is written before the restore effect has run at least once after
    // snapshotLoaded.
    var suppressDraftWriteOnce by remember { mutableStateOf(true) }
    var hydrated by remember { mutableStateOf(false) }
    // Holds the target of the SwitchTemperament dialog; it is cleared on confirm, cancel and
    // dismiss.
    var pendingSwitchTarget by remember { mutableStateOf<String?>(null) }

    // Restore the unsaved draft once, unless the stored temperament changed in the meantime.
    LaunchedEffect(draft, snapshotLoaded, dsSnapshot) {
        val d = draft
        // The draft is compared with the stored snapshot, so restoring has to wait until that
        // snapshot has been adopted.
        if (!snapshotLoaded) return@LaunchedEffect
        if (!restoredOnce && d != null) {
            val uiNameFromDraft = when (d.selectedTemperament) {
                "十二平均律" -> "十二平均律"
                "固定音分"   -> "固定音分"
                "相对音分"   -> "相对音分"
                else         -> d.selectedTemperament
            }
            val modeFromDraft = uiOptionToMode(uiNameFromDraft)

            val dsNameNow = dsSnapshot?.name
            val dsModeNow = dsSnapshot?.mode

            // The draft is dropped when a stored name or mode exists and differs from the draft's.
            // For example, a draft on "固定音分" while the store now says "十二平均律" is cleared rather
            // than restored.
            val dsChangedDraftNot =
                (dsSnapshot != null) &&
                        ((dsNameNow != null && dsNameNow != uiNameFromDraft) ||
                                (dsModeNow != null && dsModeNow != modeFromDraft))
            if (dsChangedDraftNot) {
                logTemperamentPage(AppLog.Level.INFO) {
                    "Skip restoring draft: DataStore temperament changed externally (dsName=$dsNameNow, dsMode=$dsModeNow, draftUiName=$uiNameFromDraft, draftMode=$modeFromDraft)"
                }
                restoredOnce = true
                draftVm.clear()
            } else {
                logTemperamentPage(AppLog.Level.INFO) { "Restoring draft after config-change: temperament=${d.selectedTemperament}" }
                restoredOnce = true

                selectedTemperament = uiNameFromDraft
                // Pads the restored offsets to 12 cells the same way the stored offsets are
                // padded.
                val normalizedOffsets = List(12) { i -> d.centsOffsets.getOrNull(i) ?: "" }
                centsOffsets = normalizedOffsets

                // An unknown dialog or leave-reason name is ignored, so a stale draft cannot throw
                // from valueOf.
                activeDialog = d.activeDialogName?.let { name ->
                    runCatching { DialogKind.valueOf(name) }.getOrNull()
                }
                d.leaveReasonName?.let { name ->
                    runCatching { LeaveReason.valueOf(name) }.getOrNull()?.let { leaveReason = it }
                }
                // The restored dialog state should not trigger another automatic leave dialog on
                // top of itself.
                suppressAutoDialogsOnce = true
            }
        }

        // Runs on every pass after snapshotLoaded, with or without a draft, and this is what
        // unblocks draft writes.
        hydrated = true
        suppressDraftWriteOnce = false
    }

    LaunchedEffect(selectedTemperament, centsOffsets, activeDialog, leaveReason, hydrated, suppressDraftWriteOnce, snapshotLoaded) {
        // Writes nothing until the restore pass has finished, so an empty startup state cannot
        // overwrite a draft that is still to be restored.
        if (!hydrated || suppressDraftWriteOnce || !snapshotLoaded) return@LaunchedEffect
        // The draft stores the UI name; the mode is derived from it on restore.
        draftVm.write(
            TemperamentDraft(
                selectedTemperament = selectedTemperament,
                centsOffsets = centsOffsets,
                activeDialogName = activeDialog?.name,
                leaveReasonName = leaveReason.name
            )
        )
    }

    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // Merges typed and reference offsets cell by cell. Blank typed cells take the reference value,
    // and a missing reference becomes "0". For example, typed "", "5" over reference "0", "2"
    // gives "0", "5".
    fun currentEffectiveValues(
        current: List<String> = centsOffsets,
        reference: List<String> = refOffsets,
    ): List<String> {
        return List(12) { i -> current.getOrNull(i)?.takeIf { it.isNotBlank() } ?: reference.getOrNull(i) ?: "0" }
    }

    // Derived from snapshot state. It is true when the selected name, the preset id, or the
    // effective offsets differ from the baseline.
    val hasUnsaved by remember {
        derivedStateOf {
            if (!snapshotLoaded) return@derivedStateOf false

            selectedTemperament != lastSavedTemperament ||
                    selectedPresetId != lastSavedPresetId ||
                    currentEffectiveValues() != lastSavedOffsets
        }
    }

    LaunchedEffect(dsSnapshot) {
        // A null snapshot means no stored temperament, so the defaults stay as they are.
        val ds = dsSnapshot ?: return@LaunchedEffect
        if (snapshotLoaded) {
            // After the first load, an outside change replaces both the baseline and the
            // selection, but only when there are no local edits. Otherwise the edits are kept and
            // only a warning is logged.
            if (!hasUnsaved) {
                logTemperamentPage(AppLog.Level.INFO) { "DataStore snapshot changed externally & no unsaved -> update baseline" }
                lastSavedTemperament = ds.name
                lastSavedOffsets = ds.offsets.toList()
                lastSavedPresetId = ds.presetId

                selectedTemperament = ds.name
                selectedPresetId = ds.presetId
                refOffsets = ds.offsets.toList()
            } else {
                logTemperamentPage(AppLog.Level.WARN) {
                    "DataStore snapshot changed while hasUnsaved=true, keeping local edits, dsSnapshot=$ds"
                }
            }
        } else {
            logTemperamentPage(AppLog.Level.INFO) {
                "Adopting DataStore snapshot as baseline: mode=${ds.mode}, presetId=${ds.presetId}, uiName=${ds.name}"
            }
            // On first load the snapshot becomes both the visible selection and the saved
            // baseline, so hasUnsaved starts false.
            snapshotLoaded = true

            selectedTemperament = ds.name
            selectedPresetId = ds.presetId
            refOffsets = ds.offsets.toList()

            lastSavedTemperament = ds.name
            lastSavedOffsets = ds.offsets.toList()
            lastSavedPresetId = ds.presetId

            // Editable modes get their editors shown after a short delay, only on first load.
            if (!editorsDeferralDone) {
                // Only "固定音分" and custom "相对音分" count as editable modes, and only these get the
                // delay.
                val needsDeferral = ds.mode == "固定音分" ||
                        (ds.mode == "相对音分" && TemperamentPreset.fromIdOrDefault(ds.presetId) == TemperamentPreset.Custom)
                if (!needsDeferral) {
                    editorsDeferralDone = true
                } else {
                    editorsReady = false
                    editorsDeferralDone = true
                    // The 450 ms delay runs inside this effect, so a new dsSnapshot value cancels
                    // it.
                    delay(450)
                    editorsReady = true
                }
            }
        }
    }

    val onBackPressedDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // Set to true to let the next back press go past this page. The effect below forwards that
    // press and then resets the flag.
    var allowSystemBackOnce by remember { mutableStateOf(false) }
    // Holds at most one outside leave request waiting for the Apply dialog to answer.
    var pendingLeaveRequest by remember {
        mutableStateOf<TemperamentLeaveCoordinatorViewModel.Request?>(
            null
        )
    }

    // Answers the waiting request, if there is one, and forgets it, so no request is answered
    // twice.
    fun completePendingLeave(approved: Boolean) {
        pendingLeaveRequest?.onDecision(approved)
        pendingLeaveRequest = null
    }
    BackHandler(enabled = !allowSystemBackOnce) {
        dismissKeyboardNow(focusManager, keyboardController)
        // A back press used after a draft restore only spends the one-time suppression; it does
        // not skip the check for unsaved edits.
        if (suppressAutoDialogsOnce) {
            suppressAutoDialogsOnce = false
        }
        if (hasUnsaved) {
            completePendingLeave(false)
            leaveReason = LeaveReason.SystemBack
            activeDialog = DialogKind.Apply
        } else {
            // With no unsaved edits the back press is not consumed here but re-dispatched through
            // the flag below.
            allowSystemBackOnce = true
        }
    }
    LaunchedEffect(leaveCoordinator) {
        // Each leave request gets an answer: it is approved at once, or held until the Apply
        // dialog closes.
        leaveCoordinator.requests.collect { request ->
            when {
                suppressAutoDialogsOnce -> {
                    request.onDecision(true)
                    suppressAutoDialogsOnce = false
                }

                hasUnsaved -> {
                    dismissKeyboardNow(focusManager, keyboardController)
                    // Any older held request is declined before the new one replaces it, so none
                    // is left unanswered.
                    completePendingLeave(false)
                    pendingLeaveRequest = request
                    leaveReason = LeaveReason.ExternalNavigate
                    activeDialog = DialogKind.Apply
                }

                else -> {
                    request.onDecision(true)
                }
            }
        }
    }
    // The effect runs after the composition that disabled BackHandler, so onBackPressed reaches
    // the next handler instead of this one.
    LaunchedEffect(allowSystemBackOnce) {
        if (allowSystemBackOnce) {
            onBackPressedDispatcher?.onBackPressed()
            allowSystemBackOnce = false
        }
    }

    // Saves an editable mode. The current effective offsets become both the reference and the
    // baseline, so hasUnsaved turns false.
    fun switchToEditableAndSave(newName: String) {
        dismissKeyboardNow(focusManager, keyboardController)
        scope.launch {
            // The state changes run after a yield and 60 ms, and the keyboard is dismissed before,
            // inside and after that wait.
            yield()
            delay(60)

            dismissKeyboardNow(focusManager, keyboardController)

            val presetId = TemperamentPreset.Custom.id
            // Read inside the coroutine, so a clear of centsOffsets made just before the call is
            // already visible, and the values come from refOffsets.
            val vals = currentEffectiveValues()

            refOffsets = vals
            centsErrors = List(12) { false }
            refErrors = List(12) { false }

            selectedTemperament = newName
            selectedPresetId = presetId
            lastSavedTemperament = newName
            lastSavedOffsets = vals
            lastSavedPresetId = presetId
            draftVm.clear()

            dismissKeyboardNow(focusManager, keyboardController)
        }
    }
    // Saves a preset. The name is looked up through TemperamentPreset.fromIdOrDefault, and the
    // preset's offsets become the reference and the baseline.
    fun switchToPresetAndSave(newName: String) {
        dismissKeyboardNow(focusManager, keyboardController)
        scope.launch {
            yield()
            delay(60)
            dismissKeyboardNow(focusManager, keyboardController)

            val preset = TemperamentPreset.fromIdOrDefault(newName)
            val presetId = preset.id
            val vals = preset.offsets

            refOffsets = vals
            // Clears typed cells so every effective value comes from the preset's offsets.
            centsOffsets = List(12) { "" }
            centsErrors = List(12) { false }
            refErrors = List(12) { false }
            selectedTemperament = newName
            selectedPresetId = presetId
            lastSavedTemperament = newName
            lastSavedOffsets = vals
            lastSavedPresetId = presetId
            draftVm.clear()
            dismissKeyboardNow(focusManager, keyboardController)
        }
    }
    // Saves equal temperament by setting the reference and the baseline to twelve "0" offsets and
    // clearing all typed cells.
    fun switchToEqualAndSave() {
        dismissKeyboardNow(focusManager, keyboardController)
        scope.launch {
            yield()
            delay(60)
            dismissKeyboardNow(focusManager, keyboardController)

            val newName = "十二平均律"
            val presetId = TemperamentPreset.Custom.id
            val vals = List(12) { "0" }

            refOffsets = vals
            centsOffsets = List(12) { "" }
            centsErrors = List(12) { false }
            refErrors = List(12) { false }
            selectedTemperament = newName
            selectedPresetId = presetId
            lastSavedTemperament = newName
            lastSavedOffsets = vals
            lastSavedPresetId = presetId
            draftVm.clear()
            dismissKeyboardNow(focusManager, keyboardController)
        }
    }

    // The accent color also tints text selection handles, and the selection background uses the
    // accent at 35% alpha.
    ProvideAccentColor(accent) {
        val selectionColors = remember(accent) {
            TextSelectionColors(handleColor = accent, backgroundColor = accent.copy(alpha = 0.35f))
        }
        CompositionLocalProvider(
            LocalTextSelectionColors provides selectionColors
        ) {
            Scaffold(
                containerColor = PageBg,
                contentWindowInsets = WindowInsets(0, 0, 0, 0)
            ) { innerPadding ->
                TemperamentSettingsPageContent(
                    values = values,
                    showHeader = showHeader,
                    padding = innerPadding
                )
            }
        }
    }

    // Only one dialog is shown at a time, chosen by activeDialog.
    when (activeDialog) {
        DialogKind.Apply -> {
            AlertDialog(
                onDismissRequest = {
                    activeDialog = null
                    if (leaveReason == LeaveReason.ExternalNavigate) {
                        // Dismissing while an outside navigation waits declines it, so the caller
                        // stays on this page.
                        completePendingLeave(false)
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        when (selectedTemperament) {
                            "十二平均律" -> switchToEqualAndSave()
                            "固定音分", "相对音分" -> switchToEditableAndSave(selectedTemperament)
                            else -> switchToPresetAndSave(selectedTemperament)
                        }
                        activeDialog = null
                        when (leaveReason) {
                            // After saving, a system back is replayed through allowSystemBackOnce,
                            // and an outside request is approved.
                            LeaveReason.SystemBack -> allowSystemBackOnce = true
                            LeaveReason.ExternalNavigate -> completePendingLeave(true)
                            LeaveReason.ApplyOnly -> Unit
                        }
                    }) { Text("保存") }
                },
                title = { Text("保存更改") },
                text = {
                    val message = when (leaveReason) {
                        LeaveReason.SystemBack,
                        LeaveReason.ExternalNavigate -> "检测到尚未保存的音分设置，是否保存更改？"
                        LeaveReason.ApplyOnly -> "是否保存以上音分设置？"
                    }
                    Text(message)
                }
            )
        }

        DialogKind.SwitchToEqual -> {
            AlertDialog(
                onDismissRequest = { activeDialog = null },
                confirmButton = {
                    TextButton(onClick = {
                        switchToEqualAndSave()
                        activeDialog = null
                    }) { Text("确定") }
                },
                dismissButton = {
                    TextButton(onClick = { activeDialog = null }) { Text("取消") }
                },
                title = { Text("切换音律") },
                text = { Text("确认后将切换至十二平均律，并丢弃当前音分设置。") }
            )
        }

        DialogKind.SwitchTemperament -> {
            // Captured for the message text, while the confirm button reads pendingSwitchTarget
            // again when clicked.
            val target = pendingSwitchTarget
            AlertDialog(
                onDismissRequest = {
                    activeDialog = null
                    pendingSwitchTarget = null
                },
                confirmButton = {
                    TextButton(onClick = {
                        val name = pendingSwitchTarget
                        if (name != null) {
                            // "十二平均律" and the two editable modes have their own helpers; any other
                            // name is treated as a preset.
                            when (name) {
                                "十二平均律" -> switchToEqualAndSave()
                                // The dialog discards the edits: the new mode starts from the
                                // saved offsets.
                                "固定音分", "相对音分" -> { centsOffsets = List(12) { "" }; switchToEditableAndSave(name) }
                                else -> switchToPresetAndSave(name)
                            }
                        }
                        pendingSwitchTarget = null
                        activeDialog = null
                    }) { Text("确定") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        pendingSwitchTarget = null
                        activeDialog = null
                    }) { Text("取消") }
                },
                title = { Text("切换音律") },
                text = {
                    Text(
                        if (target != null) "确认后将切换至“$target”，并丢弃当前音分设置。"
                        else "确认后将切换至其他音律，并丢弃当前音分设置。"
                    )
                }
            )
        }

        null -> {}
    }
}

// Rate-limited, sampled and de-duplicated logging under the "TemperamentPage" tag.
private inline fun logTemperamentPage(level: AppLog.Level, message: () -> String) {
    // Checks several gates in order, and a log entry is written only if it passes all of them.
    // Suppressed entries are counted in the key's state.
    val log = AppLog
    val opts = AppLog.Opts()
    val cfg = log.cfg
    // Returns before the message lambda is evaluated when logging is off, the level is below the
    // minimum, or the tag is toggled off.
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("TemperamentPage", level)) return
    val now = System.currentTimeMillis()
    // Each level has its own rate state under a key such as "TemperamentPage:INFO", unless the
    // options set a key.
    val key = opts.key ?: "TemperamentPage:${level.name}"
    // getOrPut creates the state on the first use of a key, with a full burst allowance and a
    // window starting now.
    val state = log.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    // With a once key, only the first call whose add succeeds can log.
    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
    // With everyNth n, only every n-th call passes; n = 3 lets call 3, 6, 9 and so on through. n
    // is clamped to at least 1.
    opts.everyNth?.let { n -> if (state.counter.incrementAndGet() % max(1, n) != 0) return }
    val sample = opts.sample ?: cfg.sampling[level]
    // A sample outside 0 to 1 is ignored. With 0.25, a random draw above 0.25 drops the entry, so
    // about a quarter pass.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        // When the burst window has passed, the window restarts and the allowance is refilled.
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // With burstAllow 3, the first three calls in a window get 3, 2, 1 and pass. The fourth
        // gets 0, puts the token back and is counted as suppressed.
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    // Calls closer together than the minimum interval are counted as suppressed without building
    // the message.
    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
        state.suppressed.incrementAndGet()
    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        // Inside the dedup window the message is built only to compare it with the last one sent
        // under this key; an identical one is suppressed.
        val msg = message()
        if (msg == log.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
        } else {
            log.emitWithState(level, "TemperamentPage", opts, now, state, key, msg)
        }
    } else {
        // Outside both the interval and the dedup window, the message is built and sent with the
        // key's state.
        log.emitWithState(level, "TemperamentPage", opts, now, state, key, message())
    }
}
