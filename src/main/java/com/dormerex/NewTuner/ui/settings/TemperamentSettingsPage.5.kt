package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Real Compose UI page satisfying目标:
 * - Header: center title "律制设定", right Back; bottom divider
 * - Preset row: full-width options + checkbox selection on far-left, with custom hover tips
 * - Bottom matrix: 12 offsets, 6 per row, fixed columns (label | input | ±100), consistent vertical paddings, divider lines.
 *
 * Strategy:
 * - 包含模板时：补完语义为 π/ED2/ED3；进入设置页时模板字段锁定为 calculated（不可直接编辑）
 *   但仍允许在输入框输入随机数后点微调，之后模板语义失效，保留当前值转入 custom。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TemperamentSettingsPage(
    navController: NavController,
    selectedReferenceHz: Float = 440f,
    onSelectedReferenceHzChange: (Float) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val model: TemperamentDraftViewModel = viewModel()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Loaded data (DataStore)
    val loadedTemp = remember { TemperamentSettingsStore.getTemperamentOption(context) }
    @Suppress("NullAnnotationGroup") val loadedSelected = remember { TemperamentSettingsStore.getSelectedTone(context) }
    // runtime segment index for current variant (0..11), not about saved selection
    
    val loadedOffsets = remember { TemperamentSettingsStore.getFinalOffsets(context) }
    val loadedPresetId = remember { TemperamentSettingsStore.getTemperamentPresetId(context) }

    // Load custom defaults from Slot0 on entering custom (library filtered out)
    val slot0Offsets = remember {
        // Read once when the page enters. A custom save made later in the same visit is not seen
        // by the Custom branches that use this snapshot.
        StorageTemperamentConfig(context).getCustomTemperamentSnapshot()
    }
    val slot0Options = remember {
        StorageTemperamentConfig(context).getCustomOptionItemKeys()
    }

    // Helper: uniform calculation (π/ED2/ED3)
    val uniformOptions = remember {
        setOf("十二平均律", "十九平均律", "三十一平均律", "四十一平均律", "五十三平均律")
    }
    // Membership in this set decides both locking and which path handleSelect takes.
    val CALCULATED_OPTIONS = remember { uniformOptions }

    // Central "unlock/lock" rule for 12 fields:
    // - Custom: always unlocked
    // - Preset with name: always locked
    // - Preset without name: uniform => locked, others => unlocked
    @Suppress("UNUSED_PARAMETER")
    fun computeLockedFlags(option: String?, presetId: String?, name: String?): List<Boolean> {
        val isCustom = presetId == TemperamentPreset.Custom.id
        if (isCustom) return List(12) { false }
        val hasName = !name.isNullOrBlank()
        if (hasName) return List(12) { true }
        val isUniform = option in CALCULATED_OPTIONS
        return List(12) { isUniform }
    }

    // Helper: given optionKey, return DEFAULT preset for it
    fun presetForOption(option: String): TemperamentPreset = when (option) {
        "十二平均律" -> TemperamentPreset.UNIFORM_12
        "十九平均律" -> TemperamentPreset.UNIFORM_19
        "三十一平均律" -> TemperamentPreset.UNIFORM_31
        "四十一平均律" -> TemperamentPreset.UNIFORM_41
        "五十三平均律" -> TemperamentPreset.UNIFORM_53
        else -> TemperamentPreset.Custom
    }

    // Option selection
    val optionState = remember { mutableStateOf(loadedTemp ?: "十二平均律") }
    // Use preset id as selection source (target selection)
    val presetIdState = remember { mutableStateOf(loadedPresetId ?: TemperamentPreset.Custom.id) }

    // offsetsState follows preset when preset selected; when custom, we'll initialize from Slot0
    val offsetsState = remember { mutableStateOf(loadedOffsets) }

    // INITIAL PRESELECTION LOGIC:
    // If this is the very first launch (preset id missing) AND option default has a preset (i.e., previously default import)
    // then select that preset so user sees it highlighted in the preset list (but it remains "calculated/locked").
    val didInitPreset = remember { mutableStateOf(false) }
    // Runs once per entry into the page. It acts only when no preset id was stored but an option
    // was, and only when that option maps to a uniform preset. Otherwise the loaded state stays as
    // it is.
    LaunchedEffect(Unit) {
        if (!didInitPreset.value) {
            didInitPreset.value = true
            // If no stored preset id (first-time) and option is known with default preset mapping:
            if (loadedPresetId.isNullOrBlank() && loadedTemp != null) {
                val defaultPreset = presetForOption(loadedTemp)
                if (defaultPreset != TemperamentPreset.Custom) {
                    // Select preset in UI (but keep as calculated â€” locked fields will reflect that)
                    presetIdState.value = defaultPreset.id
                    // ensure offsetsState follows defaultPreset values
                    offsetsState.value = defaultPreset.offsets.toList()
                }
            }
        }
    }

    val selectedState = remember { mutableStateOf(loadedSelected) }

    // Selected reference Hz (single source of truth) â€” now managed here
    // Use provided initial; when user saves progression page will persist
    val selectedReferenceHzState = remember { mutableStateOf(selectedReferenceHz) }

    // Re-keyed on the parameter. A new value from the caller overwrites a local dropdown choice,
    // and local choices hold until then.
    LaunchedEffect(selectedReferenceHz) {
        selectedReferenceHzState.value = selectedReferenceHz
    }

    // Per-line draft states (12)
    val offsetTextsState = remember { mutableStateOf(List(12) { i -> loadedOffsets.getOrNull(i) ?: "0" }) }
    val inputTextsState = remember { mutableStateOf(List(12) { "" }) }
    val dirtyState = remember { mutableStateOf(List(12) { false }) }

    // lockedState (derived from preset id & option) â€” single source of truth
    val lockedState = remember {
        mutableStateOf(
            computeLockedFlags(
                option = optionState.value,
                presetId = presetIdState.value,
                name = presetIdState.value
            )
        )
    }

    // remember last reset click time to debounce
    val lastResetClickTime = remember { mutableStateOf(0L) }
    val RESET_DEBOUNCE_MS = 600L

    // If switching to custom, initialize offsets from Slot0 snapshot once.
    // Also inject "十二平均17" option into the options list after config is loaded.
    LaunchedEffect(presetIdState.value) {
        if (presetIdState.value == TemperamentPreset.Custom.id) {
            offsetsState.value = slot0Offsets
        }
        // 延迟注入，避免阻塞 composition
        delay(300)
        StorageTemperamentConfig(context).injectEqualOption17Option()
    }

    // When preset/option changes, refresh lock status
    @Suppress("AssignedValueIsNeverRead")
    LaunchedEffect(optionState.value, presetIdState.value, presetIdState.value, offsetsState.value) {
        // lockedState derived from centralized function
        lockedState.value = computeLockedFlags(optionState.value, presetIdState.value, presetIdState.value)
    }

    // When option changes AND current selection is not custom, set selected preset to option default (align with tri-state)
    val didInitCustomDisplay = remember { mutableStateOf(false) }
    LaunchedEffect(optionState.value) {
        val firstRun = !didInitCustomDisplay.value
        didInitCustomDisplay.value = true
        // 0) When option itself changes (including initial composition):
        // - If targetPresetId == Custom: adopt custom semantics, use Slot0 snapshot as draft on the first run only (does NOT write DataStore)
        // - Otherwise: follow preset truth source, restore draft offsets and locking
        if (presetIdState.value == TemperamentPreset.Custom.id) {
            // 确保使用 Slot0 快照，并把锁定语义正确设置为 custom（不锁定）
            // 注意：不要在这里调用 model.clear()，计划要求不主动清理 Slot0，也不要在 option 变更时清空 VM。
            if (firstRun) setOffsetTexts(offsetTextsState, slot0Offsets)
            setDirty(dirtyState, List(12) { false })
            setLocked(lockedState, computeLockedFlags(optionState.value, TemperamentPreset.Custom.id, null))

            return@LaunchedEffect
        }

        // The preset id written next is derived from the option, and writing it restarts the
        // effects keyed on the preset id.
        val newPreset = uiOptionToPreset(optionState.value)
        // write back preset
        setPresetId(presetIdState, newPreset.id)

        // If the preset has a baked-in name, hard-lock directly, do not read draft
        if (!newPreset.displayKey.isNullOrBlank()) {
            // Keep snapshot consistent (not displayed instead of it)
            setOffsetTexts(offsetTextsState, newPreset.offsets.toList())
            setDirty(dirtyState, List(12) { false })
            setLocked(lockedState, computeLockedFlags(optionState.value, newPreset.id, newPreset.displayKey))
            return@LaunchedEffect
        }
        // Initialize from VM or use default preset
        val presetOffsets = newPreset.offsets.toList()
        var restoreLine: Int? = null
        var restoreInput: String? = null

        // Try to restore from VM (but only if same template)
        runCatching {
            // Any exception from the draft model is swallowed by runCatching, and the page then
            // starts with no restored input.
            model.load(newPreset.id)
            if (model.isBound(newPreset.id)) {
                val draft = model.getDraftSnapshot()
                val vmPresetId = newPreset.id
                val overrideIdx = model.getOverrideLineIndex()
                val remainingIdx = model.getRemainingLineIndex()
                val input = model.getCurrentInput()

                // Rule: only restore hard-locked states (current + remaining)
                if (overrideIdx in 0..11 || remainingIdx in 0..11) {
                    val vmOverridable = (overrideIdx in 0..11)
                    val vmRemaining = (remainingIdx in 0..11)

                    // Override target: restore single-line unlock if exists
                    if (vmOverridable) {
                        restoreLine = overrideIdx
                        restoreInput = input.takeIf { it.isNotBlank() }
                    }

                    // Remaining target: restore remaining-line semantics
                    if (vmRemaining) {
                        restoreLine = remainingIdx
                        restoreInput = input.takeIf { it.isNotBlank() }
                    }
                }
            }
        }

        // Decide whether to fill missing template values with zeros
        val fillMissingWithZero = false
        // Build final 12 values based on snapshot only (no default preset interpolation)
        val presetId = newPreset.id
        // Each index takes the stored snapshot first, then the preset's own offset, then 0f.
        // Because fillMissingWithZero is false, the preset fallback is what applies. For example,
        // with no snapshot at index 4, v5 shows the preset offset to three decimals.
        val final12: List<Float> = List(12) { idx ->
            val fromSnapshot = TemperamentSettingsStore.getSnapshotAt(context, presetId, idx)
            fromSnapshot ?: if (fillMissingWithZero) 0f else presetOffsets.getOrNull(idx)?.toFloatOrNull() ?: 0f
        }

        // Convert to display formats
        val display12 = List(12) { idx -> formatOffsetUi(final12.getOrElse(idx) { 0f }) }
        // Input is restored on at most one line, and only when restoreLine is a valid 0..11 index.
        // Every other line starts empty.
        val input12 = if (restoreInput != null && restoreLine in 0..11) {
            List(12) { idx -> if (idx == restoreLine) restoreInput else "" }
        } else {
            List(12) { "" }
        }

        // Apply with strict order: switch -> display -> inputs -> dirty+locked
        setOffsetTexts(offsetTextsState, display12)
        setInputTexts(inputTextsState, input12)
        // Dirty is derived from the restored inputs, so a restored line stays writable even when
        // the preset locks it.
        setDirty(dirtyState, List(12) { i -> input12[i].isNotBlank() })

        val locked = computeLockedFlags(optionState.value, presetId, null)
        setLocked(lockedState, locked)
    }

    // Save + sync function
    fun saveSettings(
        scope: CoroutineScope,
        optionState: MutableState<String>,
        optionScopeContext: Context,
        presetIdState: MutableState<String>,
        offsetsState: MutableState<List<String>>,
        selectedState: MutableState<String>,
        offsets: List<String>
    ) {
        val option = optionState.value
        // Option and preset id are read before launching, so the write uses the selection at call
        // time even if state changes before the coroutine runs.
        val targetPresetId = presetIdState.value ?: (TemperamentPreset.UNIFORM_12.id)

        // The store writes run in a coroutine from the page's composition scope. Callers therefore
        // go on to update UI state before the writes complete.
        scope.launch {
            // Determine target offsets based on the option
            val targetPreset = uiOptionToPreset(option)

            // Note: do NOT write draft back to snapshot here â€” Store only saves offsets and selection

            // Write to Store：
            // - Preset and not custom: write preset offsets
            // - Custom: write current offsets (from Slot0 + draft), do not write to preset
            if (targetPresetId == TemperamentPreset.Custom.id) {
                // Write confirmed values into CUSTOM_TEMPERAMENT_FINAL_OFFSETS
                StorageTemperamentConfig(optionScopeContext).setCustomOffsets(offsets)
                // For Custom, the passed offsets go both to the custom store and to the final
                // offsets.
                TemperamentSettingsStore.setTemperamentOptionAndFinalOffsets(
                    optionScopeContext,
                    option,
                    offsets,
                    targetPresetId
                )
            } else {
                // For any preset, the offsets argument is ignored. The preset's own offsets are
                // written to its snapshot and as the final offsets.
                TemperamentSettingsStore.writeOffsetsToPresetSnapshot(
                    optionScopeContext,
                    targetPreset.id,
                    targetPreset.offsets
                )
                TemperamentSettingsStore.setTemperamentOptionAndFinalOffsets(
                    optionScopeContext,
                    option,
                    targetPreset.offsets,
                    targetPreset.id
                )
            }

        }
    }

    // Helper to switch to a PRESET and persist snapshot/offsets and lock flags.
    fun switchToPresetAndSave(option: String) {
        // Option and preset id are set before saveSettings because it reads both from state.
        // Reversing the order would persist the previous selection.
        val targetPreset = uiOptionToPreset(option)
        setOption(optionState, option)
        setPresetId(presetIdState, targetPreset.id)
        val offsets = targetPreset.offsets.toList()

        // dismiss keyboard immediately (label click should hide keyboard)
        dismissKeyboardNow(focusManager, keyboard)

        // Persist immediately
        saveSettings(
            scope,
            optionState,
            context,
            presetIdState,
            offsetsState,
            selectedState,
            offsets
        )
        // Apply offsets to the DISPLAY cache
        setOffsetTexts(offsetTextsState, offsets)
        // when switching preset, clear inputs and reset dirty flags
        setInputTexts(inputTextsState, List(12) { "" })
        setDirty(dirtyState, List(12) { false })
        // reset lock flags
        val locked = List(12) { false }
        // All-false locks hold only until the lock effect runs again. When the option or preset id
        // changed, that effect recomputes them through computeLockedFlags.
        setLocked(lockedState, locked)

        // clear VM buffers when user explicitly changes temperament (so old draft won't be restored)
        model.clear()

        // Log switch/persist for preset change (gated by config, once-key, every-nth, sampling, burst, min interval and dedup)
        val message: () -> String = { "Switched to preset temperament: option=$option, presetId=${targetPreset.id}" }
        val level = AppLog.Level.INFO
        val opts = AppLog.Opts()
        val cfg = AppLog.cfg
        // The checks below run in a fixed order: once-key, every-nth, sampling, burst window,
        // minimum interval, then dedup. Each bare return leaves switchToPresetAndSave itself, not
        // just this block, because the return inside let is non-local. Any step added after the
        // logging would be skipped whenever a log line is suppressed.
        if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("TemperamentPage", level)) {
            val now = System.currentTimeMillis()
            val key = opts.key ?: "TemperamentPage:${level.name}"
            val keyState = AppLog.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            // Set.add returns false for a key already present, so a given once-key logs at most
            // once while that set holds it.
            if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
            // maxOf(1, n) keeps a zero or negative n from dividing by zero. With n = 3, only the
            // 3rd, 6th, 9th and later multiples pass.
            opts.everyNth?.let { n ->
                if (keyState.counter.incrementAndGet() % maxOf(1, n) != 0) return
            }
            val sample = opts.sample ?: cfg.sampling[level]
            // A sample outside 0.0..1.0 turns sampling off rather than dropping everything. With
            // sample = 0.25, about three of four calls return here.
            if (sample != null && sample in 0.0..1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                // The window restarts and the tokens refill once burstWindowMs has passed since
                // windowStart. With a 1000 ms window started at 5000, a call at 6000 refills.
                if (now - keyState.windowStart.get() >= cfg.burstWindowMs) {
                    keyState.windowStart.set(now)
                    keyState.tokens.set(cfg.burstAllow)
                }
                // Token bucket. With burstAllow = 3, the first three calls in a window take tokens
                // 3, 2 and 1. The fourth sees 0, puts the token back so the count does not keep
                // falling, and is counted as suppressed.
                if (keyState.tokens.getAndDecrement() <= 0) {
                    keyState.tokens.incrementAndGet()
                    keyState.suppressed.incrementAndGet()
                    return
                }
            }
            val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            // A null minIntervalMs falls back to the config default. Zero or less turns the
            // interval check off.
            if (minIntervalMs > 0L && now - keyState.lastTs.get() < minIntervalMs) {
                keyState.suppressed.incrementAndGet()
                return
            }
            // Inside the dedup window, text identical to the last one for this key is dropped, and
            // different text is emitted at once. The message lambda is only evaluated here or at
            // the final emit, never for calls filtered earlier.
            if (cfg.dedupWindowMs > 0L && now - keyState.lastMsgTs.get() <= cfg.dedupWindowMs) {
                val text = message()
                if (text == AppLog.lastMsgMap[key]) {
                    keyState.suppressed.incrementAndGet()
                    return
                }
                AppLog.emitWithState(level, "TemperamentPage", opts, now, keyState, key, text)
                return
            }
            AppLog.emitWithState(level, "TemperamentPage", opts, now, keyState, key, message())
        }
    }

    // Helper: switch to an editable (Custom) temperament with all offsets set to zero
    fun switchToEditableAndSave(option: String) {
        // Select the option and set presetId to Custom so user gets editable state.
        val edittingName = option
        setOption(optionState, edittingName)
        // The Custom id must be set before saveSettings, so that it takes the Custom branch and
        // writes these zeros to the custom store as well.
        setPresetId(presetIdState, TemperamentPreset.Custom.id)
        // 这里初始化默认值为0
        val offsets = List(12) { "0" }

        // dismiss keyboard immediately (label click should hide keyboard)
        dismissKeyboardNow(focusManager, keyboard)

        // persist selection & offsets
        saveSettings(
            scope,
            optionState,
            context,
            presetIdState,
            offsetsState,
            selectedState,
            offsets
        )
        // Apply offsets to the DISPLAY cache (no inputs)
        setOffsetTexts(offsetTextsState, offsets)
        // when switching presetId, clear inputs and reset dirty flags
        setInputTexts(inputTextsState, List(12) { "" })
        setDirty(dirtyState, List(12) { false })
        // unlock all so user can edit in custom
        val locked = List(12) { false }
        setLocked(lockedState, locked)

        // clear VM buffers because user intentionally switched/unlocked
        model.clear()

        // Log editable/persist (Custom)
        val message: () -> String = { "Switched to editable temperament with zeros: option=$option" }
        val level = AppLog.Level.INFO
        val opts = AppLog.Opts()
        val cfg = AppLog.cfg
        // Same gating sequence as the preset switch. A return here leaves switchToEditableAndSave,
        // after the save and state updates have already run.
        if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("TemperamentPage", level)) {
            val now = System.currentTimeMillis()
            val key = opts.key ?: "TemperamentPage:${level.name}"
            val keyState = AppLog.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
            opts.everyNth?.let { n ->
                if (keyState.counter.incrementAndGet() % maxOf(1, n) != 0) return
            }
            val sample = opts.sample ?: cfg.sampling[level]
            if (sample != null && sample in 0.0..1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                if (now - keyState.windowStart.get() >= cfg.burstWindowMs) {
                    keyState.windowStart.set(now)
                    keyState.tokens.set(cfg.burstAllow)
                }
                if (keyState.tokens.getAndDecrement() <= 0) {
                    keyState.tokens.incrementAndGet()
                    keyState.suppressed.incrementAndGet()
                    return
                }
            }
            val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            if (minIntervalMs > 0L && now - keyState.lastTs.get() < minIntervalMs) {
                keyState.suppressed.incrementAndGet()
                return
            }
            if (cfg.dedupWindowMs > 0L && now - keyState.lastMsgTs.get() <= cfg.dedupWindowMs) {
                val text = message()
                if (text == AppLog.lastMsgMap[key]) {
                    keyState.suppressed.incrementAndGet()
                    return
                }
                AppLog.emitWithState(level, "TemperamentPage", opts, now, keyState, key, text)
                return
            }
            AppLog.emitWithState(level, "TemperamentPage", opts, now, keyState, key, message())
        }
    }

    // Reset will also store option and zeroes
    fun performReset() {
        // reset metadata
        setOption(optionState, "十二平均律")
        // Reset to Custom preset explicitly (target preset state independent of option)
        setPresetId(presetIdState, TemperamentPreset.Custom.id)
        // Reset pairs the 十二平均律 option with the Custom id. The zeros are therefore saved as custom
        // offsets, and every field stays editable.
        val zeroList = List(12) { "0" }
        // use store API (global finalOffsets semantics)
        saveSettings(scope, optionState, context, presetIdState, offsetsState, selectedState, zeroList)
        // clear inputs & dirty (reset invalidates drafts)
        setOffsetTexts(offsetTextsState, zeroList.toList())
        setInputTexts(inputTextsState, List(12) { "" })
        setDirty(dirtyState, List(12) { false })
        // unlock all (default neutral temperament)
        setLocked(lockedState, List(12) { false })
        model.clear()
        // The Toast appears right after the save is launched, not after it completes.
        Toast.makeText(context, "已恢复默认设置", Toast.LENGTH_SHORT).show()
        // Log reset / persist
        val message: () -> String = { "Reset to default: Equal temperament (all offsets cleared)" }
        val level = AppLog.Level.INFO
        val opts = AppLog.Opts()
        val cfg = AppLog.cfg
        // Same gating sequence again. The Toast above is already shown, so a suppressed log does
        // not affect it.
        if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("TemperamentPage", level)) {
            val now = System.currentTimeMillis()
            val key = opts.key ?: "TemperamentPage:${level.name}"
            val keyState = AppLog.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
            opts.everyNth?.let { n ->
                if (keyState.counter.incrementAndGet() % maxOf(1, n) != 0) return
            }
            val sample = opts.sample ?: cfg.sampling[level]
            if (sample != null && sample in 0.0..1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                if (now - keyState.windowStart.get() >= cfg.burstWindowMs) {
                    keyState.windowStart.set(now)
                    keyState.tokens.set(cfg.burstAllow)
                }
                if (keyState.tokens.getAndDecrement() <= 0) {
                    keyState.tokens.incrementAndGet()
                    keyState.suppressed.incrementAndGet()
                    return
                }
            }
            val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            if (minIntervalMs > 0L && now - keyState.lastTs.get() < minIntervalMs) {
                keyState.suppressed.incrementAndGet()
                return
            }
            if (cfg.dedupWindowMs > 0L && now - keyState.lastMsgTs.get() <= cfg.dedupWindowMs) {
                val text = message()
                if (text == AppLog.lastMsgMap[key]) {
                    keyState.suppressed.incrementAndGet()
                    return
                }
                AppLog.emitWithState(level, "TemperamentPage", opts, now, keyState, key, text)
                return
            }
            AppLog.emitWithState(level, "TemperamentPage", opts, now, keyState, key, message())
        }
    }

    // --- State represents -> TextFields are readOnly when locked[i] && !dirty[i]; once dirty => writable.
    Box(modifier = Modifier
        .fillMaxSize()
        .statusBarsPadding()
        .background(BrandBackground)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Both header controls only pop the back stack. Leaving does not call
                // saveSettings, so inputs that were never applied are not written to the store.
                IconButton(onClick = { navController.popBackStack() }, modifier = Modifier.size(48.dp)) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "è¿”å›ž", tint = BrandTextPrimary)
                }

                Text(text = "å¾‹åˆ¶è®¾å®š",
                    style = MaterialTheme.typography.titleMedium,
                    color = BrandTextPrimary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp))

                TextButton(onClick = { navController.popBackStack() }, modifier = Modifier.height(40.dp)) {
                    Text("è¿”å›ž", style = MaterialTheme.typography.bodyMedium, color = BrandTextPrimary)
                }
            }

            HorizontalDivider(thickness = 1.dp, color = BrandDivider)

            // scrollable content area below header (vertical + horizontal)
            val scrollState = rememberScrollState()
            val hScrollState = rememberScrollState()
            // One column scrolls both vertically and horizontally. imePadding adds space for the
            // keyboard so lower fields can scroll into view.
            Column(modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .horizontalScroll(hScrollState)
                .imePadding()
                .fillMaxWidth()
                .padding(12.dp)) {

                // Baseline Hz selector card
                Card(modifier = Modifier.padding(bottom = 12.dp)) {
                    Column(modifier = Modifier.padding(8.dp)) {
                        Text(text = "12å¹³å‡å¾‹åŸºå‡†é¢‘çŽ‡ï¼ˆHzï¼‰", style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(6.dp))
                        Text(text = "è¯´æ˜Žï¼šä»¥ A4 çš„å¹³å‡å¾‹é¢‘çŽ‡ä¸ºåŸºå‡†ã€‚è¿™å†³å®šäº†æ‰€æœ‰å…¶ä»–12å¹³å‡å¾‹éŸ³ç¬¦ä¸Žå®ƒæ¯”è¾ƒçš„åå·®å’Œç›¸å¯¹é¢‘çŽ‡ã€‚",
                            style = MaterialTheme.typography.bodySmall,
                            color = BrandTextMuted)
                        Spacer(Modifier.height(6.dp))
                        BaselineHzDropdownInline(
                            selected = selectedReferenceHzState.value,
                        ) { newHz ->
                            selectedReferenceHzState.value = newHz
                            // ç«‹å³ä¿å­˜
                            scope.launch {
                                // The store write runs in a coroutine, so
                                // onSelectedReferenceHzChange is called before the write
                                // completes.
                                TemperamentSettingsStore.setSelectedReferenceHz(context, newHz)
                            }
                            // é€šçŸ¥å¤–éƒ¨è°ƒç”¨è€…ï¼ˆå¦‚ changeHzï¼‰
                            onSelectedReferenceHzChange(newHz)
                        }
                    }
                }

                Card {
                    // Preset list header row (checkbox column is centrally aligned)
                    Row(modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(text = "é¢„è®¾", style = MaterialTheme.typography.titleSmall, modifier = Modifier.width(80.dp))
                        Text(text = "å¾‹åˆ¶é€‰é¡¹", style = MaterialTheme.typography.titleSmall, modifier = Modifier
                            .weight(1f)
                            .padding(start = 8.dp))
                    }

                    HorizontalDivider(thickness = 1.dp, color = BrandDivider)

                    // Options list (wrap content)
                    // Build selectedMap using presetId (unique condition; pi (0) selected must be 1)
                    val selectedMap = remember(presetIdState.value) {
                        // Rebuilt only when the preset id changes. It reads optionState when
                        // built, so an option change that keeps the same preset id leaves the
                        // checkboxes as they were.
                        mutableStateMapOf<String, Boolean>().apply {
                            uiOptions.forEach { opt ->
                                put(opt, opt == optionState.value)
                            }
                        }
                    }

                    // Compute selectionLocked (targetPreset has name => all 12 locked)
                    @Suppress("VariableNeverRead")
                    val selectionLocked = lockedState.value.all { true }

                    val handleSelect: (String) -> Unit = { option ->
                        // If currently locked and user selects same option -> no-op
                        if (!(selectionLocked && selectedMap[option] == true)) {
                            // Uniform options take the locked preset path and persist at once.
                            // Every other option switches to Custom with all twelve offsets set to
                            // zero, which replaces the current display values and the saved custom
                            // offsets.
                            if (CALCULATED_OPTIONS.contains(option)) {
                                // Target preset locks after switching; draft is invalid by default -> safe to clear buffer + dirty
                                // dismiss keyboard when user selects a new temperament
                                dismissKeyboardNow(focusManager, keyboard)

                                model.clear()
                                switchToPresetAndSave(option)
                            } else {
                                // Require confirmation for custom presetId selection
                                // When confirmed by dialog we will call switchToEditableAndSaved -> keep draft
                                // dismiss keyboard when user selects a new temperament
                                dismissKeyboardNow(focusManager, keyboard)
                                switchToEditableAndSave(option)
                            }
                        }
                    }

                    Column(modifier = Modifier.fillMaxWidth()) {
                        uiOptions.forEach { option ->
                            val checked = selectedMap[option] == true
                            Row(modifier = Modifier
                                .fillMaxWidth()
                                .then(if (selectionLocked && checked) Modifier.border(1.dp, BrandDivider) else Modifier)
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                // checkbox fixed width for alignment
                                Box(modifier = Modifier.width(80.dp), contentAlignment = Alignment.CenterStart) {
                                    val desc = option
                                    Checkbox(checked = checked,
                                        onCheckedChange = {
                                            // dismiss keyboard when user changes temperament selection
                                            dismissKeyboardNow(focusManager, keyboard)
                                            // toggling checkbox treats as select
                                            handleSelect(option)
                                        }, enabled = true, colors = CheckboxDefaults.colors(
                                            checkedColor = BrandPrimary,
                                            uncheckedColor = BrandTextMuted,
                                            checkmarkColor = Color.White,
                                            disabledUncheckedColor = BrandDivider
                                        ), modifier = Modifier.semantics { }
                                    )
                                }

                                // Use regular texts to allow TooltipBox to auto-size tooltip; place value to right edge
                                // TooltipBox block (centralized component handles tooltip behavior)
                                Row(modifier = Modifier
                                    .weight(1f)
                                    .clickable(onClick = { handleSelect(option) }), verticalAlignment = Alignment.CenterVertically) {
                                    TooltipIconLabel(text = option, description = option, modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.padding(6.dp))

                    HorizontalDivider(thickness = 1.dp, color = BrandDivider)

                    // Bottom matrix container (wrap width) - NOT forcing transparent background
                    Column(modifier = Modifier
                        .fillMaxWidth()
                        .padding(6.dp)) {

                        // iterate rows
                        val computedRows = SettingsUtils.offsetRows(listOf("0","0","0","0","0","0","0","0","0","0","0","0"))
                        for (row in computedRows) {
                            // Use Row with equal-weight columns for each cell so heights equal. ensure TextFields are readOnly when locked && !dirty
                            Row(modifier = Modifier
                                .fillMaxWidth()
                                .then(if (lockedState.value.any { it } && !dirtyState.value.any { it }) Modifier.border(1.dp, BrandDivider) else Modifier), verticalAlignment = Alignment.CenterVertically) {
                                for (absIdx in row) {
                                    // absIdx is 1-based, so v2, v4 and the other even lines get
                                    // the shaded background, while v1, v3 and the other odd lines
                                    // stay transparent.
                                    val isAlt = ((absIdx - 1) % 2 == 1)
                                    val bg = if (isAlt) BrandCell else Color.Transparent

                                    val labelText = "v$absIdx"
                                    // Rows must yield indices 1..12; any other value throws
                                    // IndexOutOfBoundsException on the 12-entry state lists. A
                                    // field is read-only only while locked and not dirty.
                                    val readonly = lockedState.value[absIdx - 1] && !dirtyState.value[absIdx - 1]

                                    // each cell weight 1f -> equal width across 6 columns
                                    Row(modifier = Modifier
                                        .weight(1f)
                                        .background(bg)
                                        .padding(vertical = 12.dp, horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        // label (fixed width for alignment)
                                        Text(text = labelText, modifier = Modifier.width(48.dp),
                                            style = MaterialTheme.typography.bodyMedium)

                                        val directDisplayValue = valueForDirectDisplay(absIdx, inputTextsState.value, offsetTextsState.value, lockedState.value, dirtyState.value)
                                        // An editable field shows its own input and falls back to
                                        // the direct display value when that input is blank.
                                        val valueDisplay = (if (readonly) directDisplayValue else inputTextsState.value[absIdx - 1]).ifBlank { directDisplayValue }
                                        val imeVisible = WindowInsets.isImeVisible

                                        OutlinedTextField(value = valueDisplay, onValueChange = { newInput ->
                                            val filtered = filterTextInput(newInput)
                                            val newInputs = inputTextsState.value.toMutableList().also { it[absIdx - 1] = filtered }
                                            setInputTexts(inputTextsState, newInputs)

                                            val dirtyList = dirtyState.value.toMutableList()
                                            dirtyList[absIdx - 1] = filtered.isNotBlank()
                                            val newDirtyList = dirtyList.toList()
                                            setDirty(dirtyState, newDirtyList)

                                            val newDirty = filtered.isNotBlank()

                                            if (newDirty) {
                                                // Only non-blank input reaches the model, tagged
                                                // with the 0-based line index.
                                                model.onInputChanged(presetIdState.value, optionState.value, absIdx - 1, filtered)
                                                // Every locked line is tagged: the edited line as
                                                // LOCKED_CURRENT and the others as LOCKED_REMAINING.
                                                // Unlocked lines are left out, so a fully unlocked
                                                // Custom page passes an empty set.
                                                val currentLocked = EnumSet.noneOf(InteractionState::class.java)
                                                for (i in 0..11) {
                                                    if (lockedState.value.getOrElse(i) { false }) {
                                                        currentLocked.add(
                                                            if (i == absIdx - 1) InteractionState.LOCKED_CURRENT else InteractionState.LOCKED_REMAINING
                                                        )
                                                    }
                                                }
                                                val currentDraft = newInputs.getOrElse(absIdx - 1) { "" }
                                                model.switchTo(currentLocked, currentDraft)
                                            }
                                        }, readOnly = readonly, singleLine = true, enabled = true,
                                            // Allow normal tap interaction (lock is informational). Disable nested scrolling.
                                            textStyle = LocalTextStyle.current.merge(
                                                TextStyle(
                                                    textAlign = TextAlign.End,
                                                    fontWeight = FontWeight.SemiBold,
                                                    fontSize = 15.sp
                                                )
                                            ),
                                            modifier = Modifier
                                                .weight(1f)
                                                .padding(horizontal = 6.dp),
                                            placeholder = {
                                                // Placeholder shows current/директ-display (right aligned via textStyle)
                                                val valueDisplay = valueForDirectDisplay(absIdx, inputTextsState.value, offsetTextsState.value, lockedState.value, dirtyState.value).ifBlank { "0.000" }
                                                Text(text = valueDisplay, textAlign = TextAlign.End,
                                                    modifier = Modifier.fillMaxWidth())
                                            }
                                        )

                                        Spacer(modifier = Modifier.weight(1f))
                                        // text with right padding; value right aligned
                                        // Use AutoSizeText to prevent overflow by auto-shrinking font size
                                        val centValue = valueForDirectDisplay(absIdx, inputTextsState.value, offsetTextsState.value, lockedState.value, dirtyState.value).cent
                                        AutoSizeText(
                                            text = centText(centValue),
                                            style = MaterialTheme.typography.bodyMedium,
                                            textAlign = TextAlign.End,
                                            maxLines = 1,
                                            modifier = Modifier.padding(end = 8.dp)
                                        )
                                    }

                                    HorizontalDivider(thickness = 1.dp, color = BrandDivider)
                                }

                            }
                        }

                        // Bottom action buttons: apply and reset (centered, adjacent)
                        run {
                            // Split into its own Column to add spacing above the button group
                            Column(modifier = Modifier.fillMaxWidth()) {
                                Spacer(modifier = Modifier.padding(12.dp))

                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                                    val canApply = dirtyState.value.any { it }

                                    val applyBg: Color = BrandPrimary
                                    // disable visual and clickability once locked
                                    val locked = presetIdState.value != TemperamentPreset.Custom.id
                                    val applyAlpha = if (locked) 0.85f else if (canApply || presetIdState.value == TemperamentPreset.Custom.id) 1f else 0.45f

                                    val applyModifier = Modifier
                                        .height(40.dp)
                                        .widthIn(min = 140.dp)
                                        .alpha(applyAlpha)
                                        .background(applyBg, shape = MaterialTheme.shapes.small)
                                        .border(1.dp, BrandDivider, shape = MaterialTheme.shapes.small)
                                        .padding(horizontal = 12.dp, vertical = 8.dp)
                                        .clickable(
                                            enabled = !locked && (canApply || presetIdState.value == TemperamentPreset.Custom.id)
                                        ) {
                                        if (!locked && (canApply || presetIdState.value == TemperamentPreset.Custom.id)) {
                                            // lock offsets at this moment (flash apply feedback)
                                            // Compute applied12 directly from current UI models
                                            val applied12 = List(12) { idx ->
                                                val d = presetIdState.value == TemperamentPreset.Custom.id && !dirtyState.value[idx] && !lockedState.value[idx]
                                                if (d) {
                                                    offsetTextsState.value.getOrNull(idx) ?: "0.000"
                                                } else {
                                                    inputTextsState.value.getOrNull(idx)?.takeIf { it.isNotBlank() } ?: offsetTextsState.value.getOrNull(idx) ?: "0.000"
                                                }
                                            }

                                            // applied12 is a finished list built before
                                            // clearTextFields empties the inputs it was read from.
                                            val committed = applied12

                                            // clearTextFields helper
                                            fun clearTextFields() {
                                                // 1) clear VMæ—¢æŽ¥èƒŒæ™¯
                                                model.clear()

                                                // 2) clear UI å…¨éƒ¨é·ç§»ä¸ºâ€œæ— ç¼–è¾‘â€åˆå§‹æ€
                                                setInputTexts(inputTextsState, List(12) { "" })
                                                setDirty(dirtyState, List(12) { false })
                                            }

                                            // clear inputs/dirty immediately
                                            clearTextFields()
                                            // apply flash feedback to 12 display cells (pass 12-list)
                                            applyResetFlash(committed)

                                            // Persist committed values and flags can be determined by Store writes
                                            setOffsetTexts(offsetTextsState, committed)
                                            // The option is set before saveSettings, so the save
                                            // reads the option mapped from the current preset id.
                                            setOption(optionState, uiPresetToOption(presetIdState.value ?: (TemperamentPreset.Custom.id)))
                                            // do not touch lockedState here
                                            saveSettings(
                                                scope,
                                                optionState,
                                                context,
                                                presetIdState,
                                                offsetsState,
                                                selectedState,
                                                committed
                                            )

                                            // short delay to ensure flash visible
                                            scope.launch {
                                                // The 120 ms wait lets the flash show before the
                                                // model reloads drafts for the current preset.
                                                delay(120)

                                                // re-load VM according to current preset (allow restore)
                                                model.load(presetIdState.value ?: TemperamentPreset.Custom.id)
                                            }
                                        }
                                    }

                                    // apply button content + reset fade state
                                    val resetBounce = remember { Animatable(1f) }

                                    Row(modifier = applyModifier,
                                        verticalAlignment = Alignment.CenterVertically){
                                        Text(text = "åº”ç”¨", color = Color.White)
                                    }

                                    Spacer(modifier = Modifier.width(8.dp))

                                    val absFloat = 1.2f
                                    val bounceScale = resetBounce.value

                                    val resetModifier = Modifier
                                        .height(40.dp)
                                        .widthIn(min = 140.dp)
                                        .alpha(absFloat)
                                        .border(1.dp, BrandDivider, shape = MaterialTheme.shapes.small)
                                        .padding(horizontal = 12.dp, vertical = 8.dp)
                                        .clickable(
                                            // reset ALWAYS allowed. Keep visual appearance and semantics.
                                            enabled = true
                                        ) {
                                        // elapsedRealtime is monotonic, so wall-clock changes
                                        // cannot upset the debounce. Clicks at 1000 and 1400 ms
                                        // keep only the first; a click at 1700 ms passes, since
                                        // 700 ≥ 600.
                                        val now = SystemClock.elapsedRealtime()
                                        if (now - lastResetClickTime.value < RESET_DEBOUNCE_MS) return@clickable
                                        lastResetClickTime.value = now

                                        // trigger a one-shot reset fade (purely visual) regardless of multi-click
                                        scope.launch {
                                            // The bounce starts only after the debounce check, so
                                            // ignored clicks neither animate nor reset.
                                            resetBounce.animateTo(0.98f, animationSpec = tween(delayMillis = 0))
                                            resetBounce.animateTo(1f, animationSpec = tween(delayMillis = 220))
                                        }

                                        performReset()
                                    }

                                    Row(modifier = resetModifier
                                        .scale(bounceScale),
                                        verticalAlignment = Alignment.CenterVertically){
                                        Text(text = "é‡ç½®", color = BrandTextPrimary)
                                    }
                                }
                            }
                        }
                    } // end matrix container
                } // end Card
            } // end inner Column / scroll
        } // end outer Column
    } // end Box
}

/**
 * absIdx is 1-based. A non-blank input wins over the stored offset text, which wins over "0.000".
 * Unparsable text yields 0f, so "abc" gives 0f.
 */
private fun latestCentFor(absIdx: Int, inputs: List<String>, offsets: List<String>): Float {
    val text = (inputs.getOrNull(absIdx - 1)?.takeIf { it.isNotBlank() } ?: offsets.getOrNull(absIdx - 1) ?: "0.000")
    return text.toFloatOrNull() ?: 0f
}

/**
 * Keeps digits and only the first decimal point, and accepts the full-width '。' as a point. Signs
 * and every other character are dropped, so a field can only hold a non-negative number. For
 * example, "-1.2.3" becomes "1.23" and "" stays "".
 */
private fun filterTextInput(raw: String): String {
    var text = raw
    var dotCount = 0
    return buildString {
        for (ch in raw) {
            when {
                ch.isDigit() -> append(ch)
                ch == '.' || ch == '。' -> {
                    if (dotCount < 1) {
                        append('.'); dotCount++
                    }
                }
                // all other characters (including signs) are dropped
                else -> {}
            }
        }
    }
}

/**
 * Locale.US fixes '.' as the decimal separator, so the text parses back with toFloatOrNull on any
 * device locale. For example, 1.23456f becomes "1.235".
 */
private fun formatOffsetUi(value: Float): String = String.format(Locale.US, "%.3f", value)

// atomic functions should read current lock/drafts from captured state lists (param functions)
private fun setPresetId(presetIdState: MutableState<String>, value: String) {
    // Each of these setters is a single MutableState assignment with no checks, so callers must
    // pass full 12-entry lists.
    presetIdState.value = value
}

private fun setOption(optionState: MutableState<String>, value: String) {
    optionState.value = value
}

private fun setDirty(state: MutableState<List<Boolean>>, value: List<Boolean>) {
    state.value = value
}

private fun setLocked(state: MutableState<List<Boolean>>, value: List<Boolean>) {
    state.value = value
}

private fun setOffsetTexts(state: MutableState<List<String>>, newOffsets: List<String>) {
    state.value = newOffsets
}

private fun setInputTexts(state: MutableState<List<String>>, newInputs: List<String>) {
    state.value = newInputs
}
