/*
 * Shows the temperament settings screen: a dropdown of temperament labels above twelve per-note
 * cent offsets, plus the validation, formatting and throttled-logging helpers it uses. The main
 * composable keeps three layers of state: the snapshot parsed from DataStore preferences, a saved
 * baseline (the lastSaved values and refOffsets), and the user's edits; hasUnsaved compares the
 * edits with that baseline. A draft view model mirrors the edits so they can be restored after
 * recreation, but only after a snapshot has been adopted and the restore effect has run. Leaving
 * by system back or by a coordinator request opens a save dialog when edits are unsaved, and the
 * leave goes on only after the user decides; each successful save empties the inputs, resets the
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

import android.graphics.Typeface
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.dormerex.NewTuner.data.appDataStore
import androidx.compose.ui.text.font.FontFamily
import com.dormerex.NewTuner.data.LocalBravuraTypeface
import com.dormerex.NewTuner.ui.render.obtainBravuraTypeface

/**
 * Minimum height in dp of each note row.
 */
private const val BOX_HEIGHT = 40
private const val TAG = "TemperamentPage"

/**
 * The list order is the dropdown order. The labels also serve as stored names and as the keys that
 * uiOptionToMode and uiOptionToPreset match on.
 */
private val TEMPERAMENT_OPTIONS = listOf(
    "十二平均律",
    "固定音分",
    "相对音分",
    "纯律",
    "五度相生律",
    "中庸律",
    "¼逗分中庸律",
    "韦尔克迈斯特 III",
    "基尔伯格 III",
    "瓦洛蒂",
    "扬格 II",
    "巴赫–克尔纳"
)

/**
 * Index 0..11 lines up with every twelve-entry offsets list on the page; the row labels are drawn
 * with the Bravura font family.
 */
private val NOTE_NAMES = listOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")

/**
 * Reduces any label to one of three storage modes; every preset label maps to "相对音分", so "纯律"
 * gives "相对音分".
 */
internal fun uiOptionToMode(option: String): String = when (option) {
    "十二平均律" -> "十二平均律"
    "固定音分" -> "固定音分"
    else -> "相对音分"
}

/**
 * Any label not listed here, including the three mode labels, maps to Custom.
 */
internal fun uiOptionToPreset(option: String): TemperamentPreset = when (option) {
    "五度相生律" -> TemperamentPreset.Fifths
    "中庸律" -> TemperamentPreset.Meantone
    "¼逗分中庸律" -> TemperamentPreset.QuarterCommaMeantone
    "纯律" -> TemperamentPreset.Just
    "韦尔克迈斯特 III" -> TemperamentPreset.WerckmeisterIII
    "基尔伯格 III" -> TemperamentPreset.KirnbergerIII
    "瓦洛蒂" -> TemperamentPreset.Valotti
    "扬格 II" -> TemperamentPreset.YoungII
    "巴赫–克尔纳" -> TemperamentPreset.BachKellner
    else -> TemperamentPreset.Custom
}

/**
 * Font family for the Bravura typeface: the one provided through [LocalBravuraTypeface],
 * else one loaded from the context, else the platform default.
 */
@Composable
private fun rememberBravuraFontFamily(): FontFamily {
    val context = LocalContext.current
    val localTypeface = LocalBravuraTypeface.current
    val typeface: Typeface = localTypeface
        ?: remember(context) { obtainBravuraTypeface(context) }
        ?: Typeface.DEFAULT
    // Keyed on the typeface, so the FontFamily is rebuilt only when a different typeface object
    // arrives.
    return remember(typeface) { FontFamily(typeface) }
}

/** 清除焦点并收起软键盘。 */
internal fun dismissKeyboardNow(focusManager: FocusManager, keyboardController: SoftwareKeyboardController?) {
    // force = true clears focus even when the focused element would refuse to give it up.
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
}

/**
 * The page as a state machine. Picking an option either saves at once or, with unsaved edits,
 * opens a switch dialog. Apply, system back and coordinator leave requests all lead to the Apply
 * dialog, whose confirm button picks the save path from selectedTemperament. Saves run in
 * coroutines on scope, so their state updates land after the click handler returns.
 */
@Composable
fun TemperamentSettingsPage(
    values: PaddingValues = PaddingValues(0.dp),
    showHeader: Boolean = false,
    topInset: Dp = 0.dp,
    bottomPadding: Dp = 0.dp,
    leaveCoordinator: TemperamentLeaveCoordinatorViewModel,
    pageViewModel: TemperamentSettingsPageViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Starts from emptyPreferences(), so the first composition reads no keys; each DataStore
    // emission gives a new ds, which re-runs the effect keyed on it.
    val ds = context.appDataStore.data.collectAsState(initial = emptyPreferences()).value
    val density = LocalDensity.current

    var dsSnapshot by remember {
        mutableStateOf<TemperamentSnapshot?>(null)
    }

    // Rebuild the stored temperament snapshot whenever the preferences change.
    LaunchedEffect(ds) {
        val rawMode = ds[PrefKeys.TEMPERAMENT]
        val rawPresetId = ds[PrefKeys.TEMPERAMENT_PRESET]
        val dsName = ds[PrefKeys.TEMPERAMENT_NAME]
        val rawOffsets = ds[PrefKeys.CENTS_OFFSETS]

        // With no stored key the snapshot is null. The adopting effect ignores null, so
        // snapshotLoaded stays false; the first composition, which reads the initial empty
        // preferences, ends here too.
        if (rawMode == null && rawPresetId == null && dsName == null && rawOffsets == null) {
            dsSnapshot = null
            return@LaunchedEffect
        }

        // Stored as a JSON list of 12 strings (see saveTemperamentPreferences).
        val dsOffsets = withContext(Dispatchers.Default) { parseTemperamentOffsets(rawOffsets) }

        // A blank stored name falls back to the raw mode, and a blank mode means equal
        // temperament. For example, no name with mode "固定音分" gives "固定音分", while a stored name
        // "纯律" is kept.
        val name = dsName.takeIf { !it.isNullOrBlank() } ?: when {
            rawMode.isNullOrBlank() -> "十二平均律"
            rawMode == "十二平均律" -> "十二平均律"
            rawMode == "固定音分" -> "固定音分"
            rawMode == "相对音分" -> "相对音分"
            else -> rawMode
        }

        // Uses the stored mode if it is one of the three mode labels, else a mode derived from the
        // name, else "相对音分". For example, mode "纯律" with name "纯律" gives "相对音分".
        val mode = when {
            rawMode == "十二平均律" -> "十二平均律"
            rawMode == "固定音分" -> "固定音分"
            rawMode == "相对音分" -> "相对音分"
            name == "十二平均律" -> "十二平均律"
            name == "固定音分" -> "固定音分"
            else -> "相对音分"
        }

        // A stored preset id is kept only in "相对音分" mode and only when it is not blank; every
        // other case uses the Custom id.
        val presetId = when {
            mode != "相对音分" -> TemperamentPreset.Custom.id
            rawPresetId.isNullOrBlank() -> TemperamentPreset.Custom.id
            else -> rawPresetId
        }

        dsSnapshot = TemperamentSnapshot(mode, presetId, name, dsOffsets)
    }

    // Turns true when the first non-null snapshot is adopted. Until then hasUnsaved is false and
    // drafts are neither restored nor written.
    var snapshotLoaded by remember { mutableStateOf(false) }
    // Prefer the activity as owner so the draft survives configuration changes.
    val draftVm: TemperamentDraftViewModel =
        (LocalContext.current.findActivity() as? ComponentActivity)?.let {
            viewModel<TemperamentDraftViewModel>(viewModelStoreOwner = it)
        } ?: viewModel()
    // Survives recreation, but snapshot adoption or a restored draft overwrites it.
    var selectedTemperament by rememberSaveable { mutableStateOf("十二平均律") }
    var selectedPresetId by rememberSaveable { mutableStateOf(TemperamentPreset.Custom.id) }
    var restoredOnce by remember { mutableStateOf(false) }
    val draft by draftVm.draft.collectAsState()
    // A missing key uses the default hex; a string that does not parse falls back to the same
    // color in getOrElse.
    val accentHex = ds[PrefKeys.ACCENT_COLOR_HEX] ?: "#FFC300"
    val accent = remember(accentHex) {
        runCatching {
            Color(android.graphics.Color.parseColor(accentHex))
        }.getOrElse {
            Color(0xFFFFC300)
        }
    }

    // Per-note user entries, where "" means the field is empty and the reference value applies.
    // The listSaver stores the list as an ArrayList of strings.
    var centsOffsets by rememberSaveable(stateSaver = listSaver<List<String>, String>(save = { ArrayList(it) }, restore = { it.toList() })) { mutableStateOf(List(12) { "" }) }
    // Shown as placeholders or as read-only text; after each save it equals the saved offsets.
    var refOffsets by remember { mutableStateOf(List(12) { "0" }) }
    // With the two lines below it, this forms the baseline for hasUnsaved. It is set on adoption,
    // on external snapshot changes when there are no edits, and after each successful save.
    var lastSavedTemperament by remember { mutableStateOf("十二平均律") }
    var lastSavedOffsets by remember { mutableStateOf(List(12) { "0" }) }
    var lastSavedPresetId by remember { mutableStateOf(TemperamentPreset.Custom.id) }
    var centsErrors by remember { mutableStateOf(List(12) { false }) }
    var refErrors by remember { mutableStateOf(List(12) { false }) }
    // True except during the 450 ms deferral below; while false, the text fields are hidden.
    var editorsReady by remember { mutableStateOf(true) }
    // Saveable, so the deferral runs on the first load only and not again after recreation.
    var editorsDeferralDone by rememberSaveable { mutableStateOf(false) }
    var centsWidth by remember { mutableStateOf(0) }

    val valW = with(density) { centsWidth.toDp() }
    val labelW = 48.dp
    val minBottomPad = 24.dp
    // Never less than 24 dp. For example, a top inset of 8 dp and a bottom padding of 10 dp sum
    // to 18 dp, which gives 24 dp.
    val bottomPad = maxOf(bottomPadding + topInset, minBottomPad)
    val listState = rememberLazyListState()
    val rowGap = 6.dp
    val stickyHeight = maxOf(valW, labelW) + rowGap + bottomPad

    // Which dialog is shown, or none when null. Its enum name goes into the draft and comes back
    // through valueOf.
    var activeDialog by remember { mutableStateOf<DialogKind?>(null) }
    // Set after a draft restore. The next coordinator request is then approved without a dialog; a
    // back press or that request clears it.
    var suppressAutoDialogsOnce by remember { mutableStateOf(false) }
    // Chooses what confirming the Apply dialog does: re-dispatch back, answer the held coordinator
    // request, or nothing.
    var leaveReason by rememberSaveable { mutableStateOf(LeaveReason.SystemBack) }
    // Stays true until the restore effect has run, so the draft writer cannot overwrite a stored
    // draft with the initial defaults before that draft is read.
    var suppressDraftWriteOnce by remember { mutableStateOf(true) }
    var hydrated by remember { mutableStateOf(false) }
    // The option picked while edits were unsaved, kept until the switch dialog is confirmed or
    // dismissed.
    var pendingSwitchTarget by remember { mutableStateOf<String?>(null) }

    // Restore the unsaved draft once, unless the stored temperament changed in the meantime.
    LaunchedEffect(draft, snapshotLoaded, dsSnapshot) {
        val d = draft
        // No restore is tried before a baseline exists, since the comparison below needs the
        // snapshot; the effect re-runs when snapshotLoaded turns true.
        if (!snapshotLoaded) return@LaunchedEffect
        if (!restoredOnce && d != null) {
            // The writer stores uiOptionToMode(selectedTemperament), so a draft holds only a mode
            // label, and a preset such as "纯律" comes back as "相对音分".
            val uiNameFromDraft = when (d.selectedTemperament) {
                "十二平均律" -> "十二平均律"
                "固定音分"   -> "固定音分"
                "相对音分"   -> "相对音分"
                else         -> d.selectedTemperament
            }
            val modeFromDraft = uiOptionToMode(uiNameFromDraft)

            val dsNameNow = dsSnapshot?.name
            val dsModeNow = dsSnapshot?.mode

            // Skips the restore when the stored name or mode differs from the draft. For example,
            // a draft of "固定音分" against a snapshot named "纯律" in mode "相对音分" differs in both, so
            // the draft is dropped.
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
                // Pads or truncates to twelve entries, using "" for missing ones, so later
                // indexing by note stays in range.
                val normalizedOffsets = List(12) { i -> d.centsOffsets.getOrNull(i) ?: "" }
                centsOffsets = normalizedOffsets

                // A name that is not an enum constant makes valueOf throw, and runCatching turns
                // that into null, which shows no dialog; for leaveReason the current value is then
                // kept.
                activeDialog = d.activeDialogName?.let { name ->
                    runCatching { DialogKind.valueOf(name) }.getOrNull()
                }
                d.leaveReasonName?.let { name ->
                    runCatching { LeaveReason.valueOf(name) }.getOrNull()?.let { leaveReason = it }
                }
                // Lets the next coordinator request through without a dialog, even if the restored
                // edits are unsaved.
                suppressAutoDialogsOnce = true
            }
        }

        // Runs whether or not a draft existed, so draft writing starts after the first pass with a
        // loaded snapshot.
        hydrated = true
        suppressDraftWriteOnce = false
    }

    // Re-runs on any keyed change and mirrors the page state into the draft once hydration is
    // done.
    LaunchedEffect(selectedTemperament, centsOffsets, activeDialog, leaveReason, hydrated, suppressDraftWriteOnce, snapshotLoaded) {
        if (!hydrated || suppressDraftWriteOnce || !snapshotLoaded) return@LaunchedEffect
        draftVm.write(
            TemperamentDraft(
                selectedTemperament = uiOptionToMode(selectedTemperament),
                centsOffsets = centsOffsets,
                activeDialogName = activeDialog?.name,
                leaveReasonName = leaveReason.name
            )
        )
    }

    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    fun currentEffectiveValues(
        current: List<String> = centsOffsets,
        reference: List<String> = refOffsets,
    ): List<String> {
        // A blank entry falls back to the reference, then to "0". For example, current ["", "5"]
        // with reference ["0", "2"] gives "0" and "5" for the first two notes.
        return List(12) { i -> current.getOrNull(i)?.takeIf { it.isNotBlank() } ?: reference.getOrNull(i) ?: "0" }
    }

    // derivedStateOf reads the state variables directly, so it updates without remember keys. The
    // comparison is by text: an entry of "5" against a saved "5.0" counts as unsaved.
    val hasUnsaved by remember {
        derivedStateOf {
            if (!snapshotLoaded) return@derivedStateOf false

            selectedTemperament != lastSavedTemperament ||
                    selectedPresetId != lastSavedPresetId ||
                    currentEffectiveValues() != lastSavedOffsets
        }
    }

    LaunchedEffect(dsSnapshot) {
        val ds = dsSnapshot ?: return@LaunchedEffect
        // Every later non-null snapshot lands here. Without unsaved edits it replaces the
        // baseline, the selection and the reference; with edits those are kept and only a warning
        // is logged.
        if (snapshotLoaded) {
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
            // The first non-null snapshot becomes both the selection and the baseline, so
            // hasUnsaved is false at this point.
            snapshotLoaded = true

            selectedTemperament = ds.name
            selectedPresetId = ds.presetId
            refOffsets = ds.offsets.toList()

            lastSavedTemperament = ds.name
            lastSavedOffsets = ds.offsets.toList()
            lastSavedPresetId = ds.presetId

            // Editable modes get their editors shown after a short delay, only on first load.
            if (!editorsDeferralDone) {
                // Deferral covers "固定音分", and "相对音分" with a Custom preset.
                val needsDeferral = ds.mode == "固定音分" ||
                        (ds.mode == "相对音分" && TemperamentPreset.fromIdOrDefault(ds.presetId) == TemperamentPreset.Custom)
                if (!needsDeferral) {
                    editorsDeferralDone = true
                } else {
                    editorsReady = false
                    editorsDeferralDone = true
                    delay(450)
                    editorsReady = true
                }
            }
        }
    }

    val onBackPressedDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // Set to let exactly one back press pass through to the next dispatcher callback.
    var allowSystemBackOnce by remember { mutableStateOf(false) }
    var pendingLeaveRequest by remember {
        mutableStateOf<TemperamentLeaveCoordinatorViewModel.Request?>(
            null
        )
    }

    // Answers the held coordinator request, if any, and forgets it; with nothing held it does
    // nothing.
    fun completePendingLeave(approved: Boolean) {
        pendingLeaveRequest?.onDecision(approved)
        pendingLeaveRequest = null
    }
    // Disabled while allowSystemBackOnce is true, so the press that the allowSystemBackOnce effect
    // re-dispatches reaches the next enabled callback instead of this one.
    BackHandler(enabled = !allowSystemBackOnce) {
        dismissKeyboardNow(focusManager, keyboardController)
        if (suppressAutoDialogsOnce) {
            suppressAutoDialogsOnce = false
        }
        if (hasUnsaved) {
            // A back press replaces any held coordinator request, which is declined first so its
            // caller gets an answer.
            completePendingLeave(false)
            leaveReason = LeaveReason.SystemBack
            activeDialog = DialogKind.Apply
        } else {
            // With no edits, the flag disables this handler and triggers the re-dispatch effect.
            allowSystemBackOnce = true
        }
    }
    LaunchedEffect(leaveCoordinator) {
        // Collects until this composition leaves or leaveCoordinator changes.
        leaveCoordinator.requests.collect { request ->
            // Acknowledged at once, so a request held for the dialog does not time out.
            request.shownAck.complete(Unit)
            when {
                // Right after a draft restore, one request is approved without asking.
                suppressAutoDialogsOnce -> {
                    request.onDecision(true)
                    suppressAutoDialogsOnce = false
                }

                hasUnsaved -> {
                    dismissKeyboardNow(focusManager, keyboardController)
                    // Only one request is held at a time: the previous one is declined before the
                    // new one replaces it.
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
    // Runs after recomposition, when the BackHandler is already disabled, so onBackPressed goes to
    // the next callback; the flag is then reset, which enables the handler again.
    LaunchedEffect(allowSystemBackOnce) {
        if (allowSystemBackOnce) {
            onBackPressedDispatcher?.onBackPressed()
            allowSystemBackOnce = false
        }
    }

    // Validates through pageViewModel.apply and reports through onSaved: false when apply returns
    // null, true once the page state is updated. centsOffsets and refOffsets are read after the
    // wait, so they hold the values current at that time.
    fun switchToEditableAndSave(newName: String, onSaved: (Boolean) -> Unit = {}) {
        dismissKeyboardNow(focusManager, keyboardController)
        scope.launch {
            // Puts a frame and 60 ms between the first keyboard dismissal and the save; dismissal
            // is repeated after the wait and after the update.
            yield()
            delay(60)

            dismissKeyboardNow(focusManager, keyboardController)

            val presetId = TemperamentPreset.Custom.id
            // Invalid entries are flagged and nothing is saved.
            val vals = pageViewModel.apply(newName, centsOffsets, refOffsets) { i ->
                centsErrors = centsErrors.toMutableList().also { it[i] = true }
            } ?: return@launch onSaved(false)

            // On success the saved values become both reference and baseline and the inputs are
            // emptied, so placeholders show the saved values and hasUnsaved turns false.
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
            onSaved(true)
        }
    }
    // No validation here: the preset's fixed cents are saved as they are, with the preset's own
    // id.
    fun switchToPresetAndSave(newName: String) {
        dismissKeyboardNow(focusManager, keyboardController)
        scope.launch {
            yield()
            delay(60)
            dismissKeyboardNow(focusManager, keyboardController)

            // The preset's offsets become both the reference and the baseline.
            val preset = uiOptionToPreset(newName)
            val presetId = preset.id
            val vals = preset.cents
            pageViewModel.save(newName, vals)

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
    // Saves twelve "0" offsets under "十二平均律" with the Custom id.
    fun switchToEqualAndSave() {
        dismissKeyboardNow(focusManager, keyboardController)
        scope.launch {
            yield()
            delay(60)
            dismissKeyboardNow(focusManager, keyboardController)

            val newName = "十二平均律"
            val presetId = TemperamentPreset.Custom.id
            val vals = List(12) { "0" }
            pageViewModel.save(newName, vals)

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

    // The accent colors text selection handles at full opacity and the selection background at 35
    // percent.
    ProvideAccentColor(accent) {
        val selectionColors = remember(accent) {
            TextSelectionColors(handleColor = accent, backgroundColor = accent.copy(alpha = 0.35f))
        }
        CompositionLocalProvider(
            LocalTextSelectionColors provides selectionColors
        ) {
            // Editors appear only for the two editable mode labels, and not during the deferral.
            Scaffold(
                containerColor = PageBg,
                contentWindowInsets = WindowInsets(0, 0, 0, 0)
            ) { innerPadding ->
                TemperamentSettingsPageContent(
                    values = values,
                    showHeader = showHeader,
                    padding = innerPadding,
                    listState = listState,
                    bottomPad = bottomPad,
                    selected = selectedTemperament,
                    inputs = centsOffsets,
                    reference = refOffsets,
                    errors = centsErrors,
                    editable = editorsReady && (selectedTemperament == "固定音分" || selectedTemperament == "相对音分"),
                    hasUnsaved = hasUnsaved,
                    onSelect = { option ->
                        if (option == selectedTemperament) Unit
                        // Unsaved edits are confirmed before they are dropped by a switch.
                        else if (hasUnsaved) {
                            // The switch waits for a dialog. The equal option gets its own
                            // wording; every other target, including the two editable modes, uses
                            // the preset dialog.
                            dismissKeyboardNow(focusManager, keyboardController)
                            pendingSwitchTarget = option
                            activeDialog = if (option == "十二平均律") DialogKind.SwitchToEqual else DialogKind.SwitchToPreset
                        } else when (option) {
                            "十二平均律" -> switchToEqualAndSave()
                            "固定音分", "相对音分" -> switchToEditableAndSave(option)
                            else -> switchToPresetAndSave(option)
                        }
                    },
                    onInput = { i, text ->
                        centsOffsets = centsOffsets.toMutableList().also { it[i] = text }
                        centsErrors = centsErrors.toMutableList().also { it[i] = false }
                    },
                    onApply = {
                        leaveReason = LeaveReason.ApplyOnly
                        activeDialog = DialogKind.Apply
                    },
                )
            }
        }
    }

    when (activeDialog) {
        // This dialog has only a confirm button. Dismissing it keeps the page and, for an external
        // request, declines that request. On confirm, the equal and preset paths call leave(true)
        // at once, while the editable path calls it from onSaved.
        DialogKind.Apply -> {
            AlertDialog(
                onDismissRequest = {
                    activeDialog = null
                    if (leaveReason == LeaveReason.ExternalNavigate) {
                        completePendingLeave(false)
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        val reason = leaveReason
                        // Leaving waits for the save: entries that fail validation keep the page
                        // open with their errors shown.
                        val leave: (Boolean) -> Unit = { saved ->
                            when (reason) {
                                // True re-dispatches the back press; false, from failed
                                // validation, keeps the page open.
                                LeaveReason.SystemBack -> allowSystemBackOnce = saved
                                LeaveReason.ExternalNavigate -> completePendingLeave(saved)
                                // Apply without leaving needs no follow-up.
                                LeaveReason.ApplyOnly -> Unit
                            }
                        }
                        when (selectedTemperament) {
                            "十二平均律" -> { switchToEqualAndSave(); leave(true) }
                            "固定音分", "相对音分" -> switchToEditableAndSave(selectedTemperament, leave)
                            else -> { switchToPresetAndSave(selectedTemperament); leave(true) }
                        }
                        activeDialog = null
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

        // Confirming saves equal temperament and drops the edits.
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

        DialogKind.SwitchToPreset -> {
            // Captured at composition for the message; the confirm handler reads the state again
            // at click time.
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
                            // Editable targets empty the inputs first, so switchToEditableAndSave
                            // works only from the reference values.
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

/** Form the two-pane shell calls: [padding] is the bottom padding, [spacing] the top inset. */
@Composable
fun TemperamentSettingsPage(padding: Dp, spacing: Dp, viewModel: TemperamentLeaveCoordinatorViewModel) =
    TemperamentSettingsPage(topInset = spacing, bottomPadding = padding, leaveCoordinator = viewModel)

/** The page body: temperament type picker, the twelve cent offsets and the apply button. */
@Composable
private fun TemperamentSettingsPageContent(
    values: PaddingValues,
    showHeader: Boolean,
    padding: PaddingValues,
    listState: LazyListState,
    bottomPad: Dp,
    selected: String,
    inputs: List<String>,
    reference: List<String>,
    errors: List<Boolean>,
    editable: Boolean,
    hasUnsaved: Boolean,
    onSelect: (String) -> Unit,
    onInput: (Int, String) -> Unit,
    onApply: () -> Unit,
) {
    // Open state of the dropdown; choosing an item closes it before calling onSelect.
    var expanded by remember { mutableStateOf(false) }
    val noteFont = rememberBravuraFontFamily()
    LazyColumn(
        Modifier.fillMaxSize().padding(padding).padding(values),
        state = listState,
        contentPadding = PaddingValues(bottom = bottomPad)
    ) {
        if (showHeader) item { Text("音律音分", Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge) }
        item {
            Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("音律类型", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                Box {
                    TextButton(onClick = { expanded = true }) { Text(selected) }
                    DropdownMenu(expanded, { expanded = false }) {
                        // Every label is offered, including the current one, which onSelect
                        // ignores.
                        TEMPERAMENT_OPTIONS.forEach { o ->
                            DropdownMenuItem(text = { Text(o) }, onClick = { expanded = false; onSelect(o) })
                        }
                    }
                }
            }
        }
        // One row per note. inputs, reference and errors are indexed 0..11, so each must hold
        // twelve entries.
        items(12) { i ->
            Row(
                Modifier.fillMaxWidth().heightIn(min = BOX_HEIGHT.dp).padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(NOTE_NAMES[i], Modifier.width(48.dp), fontFamily = noteFont)
                // Editable rows show the reference as the placeholder, so an empty field shows the
                // value that applies to it.
                if (editable) {
                    OutlinedTextField(
                        inputs[i], { onInput(i, it) }, Modifier.weight(1f),
                        singleLine = true, isError = errors[i],
                        placeholder = { Text(reference[i]) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                } else {
                    Text(reference[i], Modifier.weight(1f))
                }
                Text("音分", Modifier.padding(start = 8.dp))
            }
        }
        if (editable) item {
            // Enabled only with unsaved edits, and it opens the Apply dialog rather than saving
            // directly.
            Button(onApply, Modifier.fillMaxWidth().padding(16.dp), enabled = hasUnsaved) { Text("应用") }
        }
    }
}

// Rate-limited, sampled and de-duplicated logging under the "TemperamentPage" tag.
private inline fun logTemperamentPage(level: AppLog.Level, message: () -> String) {
    // Because the function is inline, message is not allocated as a lambda object, and it runs
    // only on the paths that need the text.
    val log = AppLog
    val opts = AppLog.Opts()
    val cfg = log.cfg
    // The global switch, minimum level and per-tag toggle are checked before any state is created
    // or any text is built.
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("TemperamentPage", level)) return
    val now = System.currentTimeMillis()
    val key = opts.key ?: "TemperamentPage:${level.name}"
    // State is kept per key, which is tag plus level unless opts carries a key; a new key starts
    // with a full burst allowance.
    val state = log.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    // A repeated once key makes add return false, so that key logs at most once.
    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
    // With everyNth = n, only every nth call passes, and max guards against n of zero or less. For
    // example, n = 3 lets calls 3, 6 and 9 through.
    opts.everyNth?.let { n -> if (state.counter.incrementAndGet() % max(1, n) != 0) return }
    val sample = opts.sample ?: cfg.sampling[level]
    // Sampling applies only to a rate within 0..1. With 0.25, a random draw above 0.25 drops the
    // call, so about a quarter of calls pass.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    // A token bucket per key, refilled to burstAllow once the window has passed. For example,
    // burstAllow 3 with a 1000 ms window lets three calls through; the fourth finds 0, puts the
    // token back and counts as suppressed.
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    // A call within the minimum interval since lastTs is suppressed without the message being
    // built.
    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
        state.suppressed.incrementAndGet()
    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        val msg = message()
        if (msg == log.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
        } else {
            log.emitWithState(level, "TemperamentPage", opts, now, state, key, msg)
        }
    } else {
        log.emitWithState(level, "TemperamentPage", opts, now, state, key, message())
    }
}

/**
 * Returns the first rule broken, or null. The checks run in order, so "+-1" reports the minus
 * position and "1.2.3" the decimal point. An empty string and a lone "-" or "." pass, which is why
 * the caller tests incomplete values separately.
 */
internal fun invalidSymbolMessage(raw: String): String? {
    if (raw.count { it == '.' } > 1) return "只允许输入一个小数点"
    if (raw.count { it == '+' } > 1) return "最多只能输入一个“+”符号"
    if (raw.count { it == '+' } == 1 && !raw.startsWith("+")) return "“+”符号只能位于最前方"
    val minusCount = raw.count { it == '-' }
    if (minusCount > 1) return "最多只能输入一个“-”符号"
    if (minusCount == 1 && !raw.startsWith("-")) return "“-”符号只能位于最前方"
    // Allows an optional sign, digits, at most one point and more digits; letters, spaces or other
    // signs fail here.
    if (!raw.matches(Regex("""^[-+]?\d*\.?\d*$"""))) return "只允许输入数字、小数点及前置的 +/-"
    return null
}

/**
 * Normalizes accepted text for storage. For example, ".5" becomes "0.5", "+12" becomes "12", "007"
 * becomes "7" and "-05" becomes "-5", while decimals such as "05.0" and a lone "0" are kept.
 */
internal fun formatForSave(text: String): String {
    var stripped = text.trim()
    if (stripped.startsWith(".")) stripped = "0$stripped"
    if (stripped.startsWith("+")) stripped = stripped.drop(1)
    if (!stripped.contains('.') && stripped.matches(Regex("""^-?0\d+$"""))) {
        return if (stripped.startsWith("-")) "-${stripped.drop(1).toInt()}" else stripped.toInt().toString()
    }
    return stripped
}

internal fun normalizeAndValidateAll(
    values: List<String>,
    defaults: List<String>,
    isEqualTemperament: Boolean,
    flashError: (Int) -> Unit,
): Pair<Boolean, List<String>?> {
    // Equal temperament skips validation and returns the defaults unchanged.
    if (isEqualTemperament) return true to defaults
    // Each entry starts as "0" and is replaced only for a valid note; on any error the whole list
    // is discarded.
    val normalized = MutableList(12) { "0" }
    var firstError: String? = null
    NOTE_NAMES.forEachIndexed { index, noteName ->
        val rawValue = values[index].trim()
        // A blank input uses the default, and a blank or missing default uses "0".
        val value = rawValue.ifEmpty { defaults.getOrNull(index).orEmpty().ifBlank { "0" } }.trim()
        // The symbol checks apply only to typed text; a default faces just the parse and range
        // tests below.
        if (rawValue.isNotEmpty()) {
            // Fragments that pass invalidSymbolMessage but are not numbers get their own message.
            if (value in listOf("-", ".", "-.", "+")) {
                flashError(index)
                if (firstError == null) firstError = "第 $noteName 个音的音分值不完整"
                return@forEachIndexed
            }
            invalidSymbolMessage(value)?.let { message ->
                flashError(index)
                if (firstError == null) firstError = "第 $noteName 个音：$message"
                return@forEachIndexed
            }
        }
        // Each failing note is flashed and checking goes on, so every bad note is marked. The
        // range is -100 to 100 inclusive: "100" passes and "-100.5" fails.
        val numeric = value.toDoubleOrNull()
        if (numeric == null) {
            flashError(index)
            if (firstError == null) firstError = "第 $noteName 个音的值不是有效数字"
        } else if (numeric < -100.0 || numeric > 100.0) {
            flashError(index)
            if (firstError == null) firstError = "第 $noteName 个音的值超出范围 (-100 ~ 100)"
        } else {
            normalized[index] = formatForSave(value)
        }
    }
    // Any error gives false and no list; otherwise the twelve normalized values are returned. For
    // example, inputs "" and "+07" with defaults "3" and "0" give "3" and "7".
    return if (firstError != null) {
        false to null
    } else {
        true to normalized
    }
}
