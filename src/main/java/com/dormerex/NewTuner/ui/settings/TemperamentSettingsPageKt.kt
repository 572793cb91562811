/*
 * Two composables for a temperament settings page share MutableState holders that the caller
 * passes in. PitchTypeRow shows a labelled dropdown of temperament options. On a change it does
 * one of three things: it opens a confirmation dialog if the editable table has content, it
 * switches and saves at once through one of the switch helpers, or it resets the twelve-cell lists
 * itself. TwelveGridColumn reads the same mode, preset id, name and offset state to decide how
 * StaticTwelveGrid renders. It also gives the grid two callbacks: one records cell edits with
 * per-cell dirty and error flags, and one validates every cell before setting the apply and leave
 * reasons. The per-cell writes use `set(index, …)`, so the flag and name lists must already cover
 * every index the grid reports.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.ui.theme.textPrimary

/* =========================
 * 音律类型选择
 * =========================
 */
@Composable
private fun ColumnScope.PitchTypeRow(
    modeState: MutableState<String>,
    presetIdState: MutableState<String>,
    editableNamesState: MutableState<List<String>>,
    editableOffsetsState: MutableState<List<String>>,

    dirtyFlagsRaw: MutableState<List<Boolean>>,
    errorFlags: MutableState<List<Boolean>>,
    flagsEqual: MutableState<List<Boolean>>,

    customEnabled: MutableState<List<Boolean>>,
    customOffsets: MutableState<List<String>>,

    dialogKind: MutableState<DialogKind>,
    pendingSwitchOption: MutableState<String?>,

    model: TemperamentDraftViewModel,
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,

    dropdownBgColor: Color

) {

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        Text(
            text = "音律类型",
            color = textPrimary,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium
        )

        // The weighted Spacer takes all leftover width, so the label stays at the start and the
        // 170dp dropdown is pushed to the end of the 56dp row.
        Spacer(Modifier.weight(1f))

        DropdownSelector(
            value = modeState.value,
            options = TEMPERAMENT_OPTIONS,
            modifier = Modifier.width(170.dp),
            backgroundColor = dropdownBgColor,
            onValueChange = remember<(String) -> Unit>(
                modeState,
                editableNamesState,
                manager,
                controller,
                presetIdState,
                scope,
                context,
                model
            ) {
                // The callback is remembered and keeps its instance while the keyed objects stay
                // the same. It reads `.value` when it is called, so it acts on current state, not
                // on the state at the time it was created.
                onValueChange@{ newOption: String ->
                    if (newOption == modeState.value) return@onValueChange

                    // Only the two cent-based modes hold content the user typed, so leaving equal
                    // temperament or a named preset never asks for confirmation.
                    val fromEditable =
                        modeState.value == "固定音分" || modeState.value == "相对音分"
                    // Dirty needs both conditions. An empty editable table counts as clean and
                    // switches without a prompt, just like a non-editable mode.
                    val dirty =
                        fromEditable && editableTemperamentHasContent(editableNamesState, editableOffsetsState)
                    val toEqual = (newOption == "十二平均律")
                    // An option that is not equal temperament, not in this preset list and not one
                    // of the two editable modes falls through to the final else branch.
                    val toPreset =
                        newOption in listOf(
                            "纯律", "五度相生律", "中庸律", "¼逗分中庸律",
                            "韦尔克迈斯特 III", "基尔伯格 III", "瓦洛蒂", "扬格 II", "巴赫–克尔纳"
                        )
                    val toEditable = (newOption == "固定音分" || newOption == "相对音分")

                    // The branch order matters. Both dirty cases are tested first, so a user with
                    // content is always asked before any switch. The immediate equal, preset and
                    // editable switches run only when the table is clean. For example, in 固定音分
                    // with a typed name, choosing 纯律 gives dirty=true and toEqual=false, so the
                    // second branch stores 纯律 as pending and modeState stays unchanged until the
                    // dialog is answered.
                    when {

                        // 有内容 -> 转换为 平均律
                        dirty && toEqual -> {
                            // The keyboard and focus are dropped before the dialog kind is set, so
                            // the dialog does not open over an active text field.
                            dismissKeyboardNow(manager, controller)
                            dialogKind.value = DialogKind.SwitchToEqual
                        }

                        // 有内容 -> 转换（非平均律）
                        dirty && !toEqual -> {
                            dismissKeyboardNow(manager, controller)
                            // The target option is stored for the dialog to use when confirmed.
                            // The equal case needs no pending value because its target is always
                            // 十二平均律.
                            pendingSwitchOption.value = newOption
                            dialogKind.value = DialogKind.SwitchToPreset
                        }

                        // 平均律：立即切换 + 保存
                        toEqual -> {
                            // No newOption is passed because the target is fixed to equal
                            // temperament. The helper receives all the table and custom-state
                            // holders, so it can rewrite them together with the mode.
                            switchToEqualAndSave(
                                model = model,
                                context = context,
                                modeState = modeState,
                                presetIdState = presetIdState,
                                manager = manager,
                                controller = controller,
                                scope = scope,
                                customEnabledState = customEnabled,
                                customOffsetsState = customOffsets,
                                flagsEqual = flagsEqual,
                                editableOffsetsState = editableOffsetsState,
                                editableNamesState = editableNamesState,
                                dirtyFlagsEditable = dirtyFlagsRaw,
                                errorFlags = errorFlags
                            )
                        }

                        // 空内容 -> 选择预设律：立即切换 + 保存
                        toPreset -> {
                            // Reached only with a clean table. The helper gets newOption and both
                            // the raw dirty and error flag holders, so the preset switch and save
                            // happen in one call.
                            switchToPresetAndSave(
                                model = model,
                                modeState = modeState,
                                presetIdState = presetIdState,
                                manager = manager,
                                controller = controller,
                                scope = scope,
                                context = context,
                                customEnabledState = customEnabled,
                                customOffsetsState = customOffsets,
                                flagsEqual = flagsEqual,
                                editableOffsetsState = editableOffsetsState,
                                editableNamesState = editableNamesState,
                                errorFlagsState = errorFlags,
                                dirtyFlagsRawState = dirtyFlagsRaw,
                                newOption = newOption
                            )
                        }

                        // 空内容 -> 选择 固定音分 相对音分：立即切换 + 保存
                        toEditable -> {
                            switchToEditableAndSave(
                                model = model,
                                modeState = modeState,
                                presetIdState = presetIdState,
                                manager = manager,
                                controller = controller,
                                scope = scope,
                                context = context,
                                customEnabledState = customEnabled,
                                customOffsetsState = customOffsets,
                                flagsEqual = flagsEqual,
                                editableOffsetsState = editableOffsetsState,
                                editableNamesState = editableNamesState,
                                errorFlagsState = errorFlags,
                                dirtyFlagsRawState = dirtyFlagsRaw,
                                newOption = newOption
                            )
                        }

                        // 其他选项：直接切换并重置表格
                        else -> {
                            // This branch handles options outside the three known groups. It
                            // changes the mode and resets names and flags to twelve defaults, and
                            // it calls no save helper. The option is mapped through
                            // uiOptionToMode, and the result decides where the offsets come from.
                            val mode = uiOptionToMode(newOption)
                            modeState.value = newOption
                            dirtyFlagsRaw.value = List(12) { false }
                            errorFlags.value = List(12) { false }
                            editableNamesState.value = List(12) { "" }
                            // In relative mode the preset id comes from the option. The offsets
                            // are copied from customOffsets when that preset is Custom and from
                            // the preset otherwise. In any other mode the preset id is set to
                            // Custom and the custom offsets are used. `toList()` hands the table a
                            // fresh list rather than the source list itself.
                            if (mode == "相对音分") {
                                val preset = uiOptionToPreset(newOption)
                                presetIdState.value = preset.id
                                editableOffsetsState.value =
                                    if (preset == TemperamentPreset.Custom) customOffsets.value.toList()
                                    else preset.offsets.toList()
                            } else {
                                presetIdState.value = TemperamentPreset.Custom.id
                                editableOffsetsState.value = customOffsets.value.toList()
                            }
                        }

                    }

                }
            }
        )

    }
}

/* =========================
 * 十二音表格
 * ========================= */
@Composable
private fun ColumnScope.TwelveGridColumn(
    modeState: MutableState<String>,
    presetIdState: MutableState<String>,
    editableNamesState: MutableState<List<String>>,
    editableOffsetsState: MutableState<List<String>>,
    errorFlagsEqual: MutableState<List<Boolean>>,
    dirtyRawState: MutableState<Boolean>,
    dirtyFlagsRaw: MutableState<List<Boolean>>,

    context: android.content.Context,

    leaveReasonState: MutableState<LeaveReason>,
    applyReasonState: MutableState<DialogKind>

) {

    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        /* =========================
         * 当前状态
         * ========================= */
        val isEqual = uiOptionToMode(modeState.value) == "十二平均律"
        // The grid counts as preset only in relative mode with a non-Custom preset id. A Custom id
        // in relative mode, and the fixed-cent mode, both leave it editable.
        val isPreset =
            uiOptionToMode(modeState.value) == "相对音分" &&
                    TemperamentPreset.fromIdOrDefault(presetIdState.value) != TemperamentPreset.Custom
        // These reads happen during composition, so a change to any of these states recomposes the
        // grid with new names, error flags, offsets and dirty marker.
        val cNames = editableNamesState.value
        val formatError = errorFlagsEqual.value
        val vals = editableOffsetsState.value
        val dirtyRaw = dirtyRawState.value


        /* =========================
         * 输入处理
         * ========================= */
        val onCellChange: (Int, String) -> Unit =
            remember(editableNamesState, context) {
                { index: Int, txt: String ->

                    errorFlagsEqual.value =
                        errorFlagsEqual.value
                            .toMutableList()
                            .apply { set(index, false) }

                    // The cell's error flag was cleared first, so each edit starts clean. A
                    // non-null message from invalidSymbolMessage then flashes the error on that
                    // cell and shows the message as a short toast.
                    val illegal = invalidSymbolMessage(txt)

                    if (illegal != null) {
                        flashError(errorFlagsEqual, index)
                        android.widget.Toast.makeText(
                            context,
                            illegal,
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    }

                    // The text is stored even when the check above fails. The cell therefore shows
                    // exactly what was typed, and only normalizeAndValidateAll at apply time
                    // decides whether the table is accepted.
                    editableNamesState.value =
                        editableNamesState.value
                            .toMutableList()
                            .apply { set(index, txt) }

                    // Each edit marks its own index dirty. The flag is never cleared here, so
                    // undoing the text by hand still leaves the cell marked.
                    dirtyFlagsRaw.value =
                        dirtyFlagsRaw.value
                            .toMutableList()
                            .apply { set(index, true) }
                }
            }

        /* =========================
         * 应用：不合法直接 Toast，合法才应用
         * ========================= */
        val onApply: () -> Unit = remember(
            modeState,
            editableNamesState,
            context,
            leaveReasonState
        ) {
            {

                // All names and offsets are checked together against the current mode, and the
                // error-flag holder is passed in as well. The result is a pair: the first part
                // must be true and the second part non-null before apply can continue.
                val check = normalizeAndValidateAll(
                    modeState,
                    errorFlagsEqual,
                    editableNamesState.value,
                    editableOffsetsState.value
                )

                // Either failure, a false flag or a null second value, gives the same generic
                // toast. The apply and leave states are not changed in that case.
                if (!check.first || check.second == null) {

                    android.widget.Toast.makeText(
                        context,
                        "部分输入不合法，请修正后再应用",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()

                } else {

                    // Nothing is saved here. A valid table only sets the leave reason to ApplyOnly
                    // and the dialog kind to Apply, and the actual apply is left to whatever
                    // observes those two states.
                    leaveReasonState.value = LeaveReason.ApplyOnly
                    applyReasonState.value = DialogKind.Apply
                }
            }
        }

        /* =========================
         * 渲染
         * ========================= */
        StaticTwelveGrid(
            isEqual = isEqual,
            cNames = cNames,
            formatError = formatError,
            editableVals = vals,
            isPreset = isPreset,
            dirtyRaw = dirtyRaw,
            onCellChange = onCellChange,
            onApply = onApply,
        )

    }
}
