/*
 * A Compose screen for editing a twelve-entry temperament, as cent strings plus a type label,
 * whose single source is the view model's draft. It reads the draft flows as state once and seeds
 * remembered holders from them: the edit buffer, a saved baseline, dialog and pending flags, and
 * status messages. The same holder objects go to the two card helpers, the apply and
 * switch-to-equal buttons, and TemperamentDialogsHost, so every part reads and mutates one shared
 * set of state. When the page leaves composition, the buffer is written to prefs, but only if it
 * holds twelve entries that pass isListValid.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.dormerex.NewTuner.R
import com.dormerex.NewTuner.ui.theme.buttonActiveBg
import com.dormerex.NewTuner.ui.theme.buttonInactiveBg
import com.dormerex.NewTuner.ui.theme.buttonInactiveFg
import com.dormerex.NewTuner.ui.theme.pageBg

/**
 * contentPadding is applied and then consumed as window insets, so nested inset handling does not
 * add it again. The bottom button row is drawn over the list, so the caller's listBottomPadding is
 * what keeps space free at the end of the list.
 */
@Composable
fun TemperamentSettingsPage(
    viewModel: TemperamentDraftViewModel,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    statusBarsInset: Boolean = true,
    listBottomPadding: Dp = 16.dp,
    bottomInset: Dp = 0.dp,
    modifier: Modifier = Modifier,
) {
    // 使用 draft 作为单一数据源（全局唯一）
    val finalTemperament by viewModel.draft.finalTemperamentCents.collectAsState()
    // collectAsState recomposes the page when the draft emits. The remember blocks below have no
    // keys, so they capture these values only on first composition, and later draft emissions do
    // not reset the buffers.
    val finalTemperamentType by viewModel.draft.finalTemperamentType.collectAsState()

    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val repository = TemperamentRepository(context)
    // The type is seeded once from the draft. After that it changes only through the helpers and
    // dialogs that receive this holder.
    val temperamentType = remember { mutableStateOf(finalTemperamentType) }

    // 编辑 buffer - 从 draft 初始化
    val editableTemperament = remember {
        // The draft list is used only when it has exactly twelve entries. Any other size, such as
        // eleven entries or an empty draft, yields twelve blank strings, so the buffer always
        // starts at size twelve.
        mutableStateOf(
            if (finalTemperament.size == 12) {
                finalTemperament
            } else {
                listOf("", "", "", "", "", "", "", "", "", "", "", "")
            }
        )
    }

    // 保存基准 vs 编辑状态比较
    val savedTemperament = remember { mutableStateOf(editableTemperament.value) }

    // This starts false because the buffer and savedTemperament begin with the same list.
    val hasChanges = remember { mutableStateOf(false) }
    val existingTemperaments = remember { mutableStateOf<List<String>>(emptyList()) }
    val isSaving = remember { mutableStateOf(false) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val applyDone = remember { mutableStateOf(false) }  // true=应用完成（暗）

    // 输入行状态
    val selectedNote = remember { mutableStateOf(GUITAR_STRING_NOTES_ADVANCE[0]) }
    // The input row defaults to octave 4 and an entry of "0". selectedOctave goes to the dialog
    // host, and inputValue goes to the second card.
    val selectedOctave = remember { mutableStateOf(4) }
    val inputValue = remember { mutableStateOf("0") }

    // 弹窗（统一管理）
    val dialogKind = remember { mutableStateOf<DialogKind?>(null) }

    // These pending holders carry no logic on this page; they are handed to
    // TemperamentDialogsHost, which shares them across its dialogs.
    val pendingDialog = remember { mutableStateOf(false) }
    val pendingOverwriteTarget = remember { mutableStateOf<String?>(null) } // 记录范围：固定/相对
    val pendingSaveName = remember { mutableStateOf<String?>(null) }
    val pendingZeroDraftName = remember { mutableStateOf<String?>(null) }
    val pendingEdit = remember { mutableStateOf(false) }

    // This is recomputed on every recomposition from applyDone. The apply button therefore turns
    // dim once an apply completes and bright again when applyDone is reset to false.
    val primaryButtonColor =
        if (applyDone.value) buttonInactiveBg else buttonActiveBg

    val centsValues = remember { mutableStateOf<List<String>>(emptyList()) }

    val bottomBarHeightPx = remember { mutableStateOf(0) }   // 底部按钮区高度（像素）

    val listState = rememberLazyListState()
    // Coroutines launched from this scope by the helpers are cancelled when the page leaves
    // composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Keyed on Unit, so the effect is set up once, and onDispose runs only when the page leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            // 退出设置页时，用当前 state 强制直接写入 saved
            val p = TemperamentRepository(context).getCurrentPresetId()
            // Entries are trimmed before validation and saving, so " 3.5 " is stored as "3.5".
            val cleanList = editableTemperament.value.map { it.trim() }
            // If the size is not twelve or validation fails, nothing is written and the stored
            // prefs are left as they were.
            if (cleanList.size == 12 && isListValid(cleanList)) {
                // The preset id is looked up at dispose time from a new repository, and the type
                // is the holder's value at that moment, not the value read on first composition.
                viewModel.forceSaveToPrefs(p, cleanList, temperamentType.value)
            }
        }
    }

    // The background is applied before any padding, so the status-bar and content-padding areas
    // are also filled with pageBg.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
            .then(if (statusBarsInset) Modifier.statusBarsPadding() else Modifier)
            .padding(contentPadding)
            .consumeWindowInsets(contentPadding)
            .padding(horizontal = 16.dp)
    ) {
        // 主内容滚动区域
        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                top = 10.dp,
                // 底部留空：使用外部传入的底部内边距
                bottom = listBottomPadding
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The first card receives the shared holders plus the LazyItemScope as its last
            // argument.
            item {
                // 第一个卡片
                BlockCardBg {
                    TemperamentSettingsPage_vz2T9sI_lambda_122_1_0_0_0_0_0_0(
                        temperamentType,
                        editableTemperament,
                        focusManager,
                        keyboardController,
                        pendingEdit,
                        scope,
                        context,
                        viewModel,
                        primaryButtonColor,
                        savedTemperament,
                        dialogKind,
                        pendingDialog,
                        applyDone,
                        errorMessage,
                        isSaving,
                        successMessage,
                        hasChanges,
                        this
                    )
                }
            }

            // The second card additionally receives inputValue and centsValues. Because it gets
            // the same editableTemperament, savedTemperament and hasChanges holders, its edits are
            // what the apply button compares and saves.
            item {
                // 第二个卡片
                BlockCardBg {
                    TemperamentSettingsPage_vz2T9sI_lambda_122_1_0_0_0_0_1_0(
                        context,
                        editableTemperament,
                        temperamentType,
                        inputValue,
                        pendingEdit,
                        hasChanges,
                        savedTemperament,
                        centsValues,
                        successMessage,
                        dialogKind,
                        this)
                }
            }

            item {
                // This logs each time this list item is composed.
                MyLogger.tagDebug(TAG, "Compose","  BlockCardBg 12 info")
                TemperamentConfigInfoBlockCardBg()
            }
        }

        // 底部操作按钮区
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = bottomInset)
                .zIndex(100f)  // 确保在最上层
        ) {
        Box(modifier = Modifier
            .fillMaxWidth()){
            // onGloballyPositioned fires after each layout pass, so the row's pixel height reaches
            // bottomBarHeightPx whenever its size changes.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .onGloballyPositioned { layoutCoordinates ->
                        // 记录按钮行的像素高度
                        TemperamentSettingsPage_vz2T9sI_lambda_50(bottomBarHeightPx, layoutCoordinates.size.height)
                    },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 应用（板暗=完成 → 按钮暗；板亮=有改 → 按钮亮）
                Button(
                    onClick = {
                        TemperamentSettingsPage_vz2T9sI_tryApply(
                            context = context,
                            viewModel = viewModel,
                            editableTemperament = editableTemperament,
                            savedTemperament = savedTemperament,
                            temperamentType = temperamentType,
                            hasChanges = hasChanges,
                            focusManager = focusManager,
                            keyboardController = keyboardController,
                            scope = scope,
                            applyDone = applyDone,
                            errorMessage = errorMessage,
                            isSaving = isSaving,
                            successMessage = successMessage
                        )
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primaryButtonColor,
                        contentColor = Color.Black
                    )
                ) { Text(stringResource(R.string.apply)) }
                // A confirmation is required only when the buffer has content according to the
                // helper and the current type is "固定音分" or "相对音分". For any other type, or an empty
                // buffer, the switch runs at once.
                OutlinedButton(
                    onClick = {
                        if (TemperamentSettingsPage_vz2T9sI_editableTemperamentHasContent(editableTemperament, savedTemperament) &&
                            (TemperamentSettingsPage_vz2T9sI_lambda_9(temperamentType) == "固定音分" || TemperamentSettingsPage_vz2T9sI_lambda_9(temperamentType) == "相对音分")) {
                            // Setting dialogKind is enough to open the dialog, because
                            // TemperamentDialogsHost below observes the same holder and performs
                            // the switch after confirmation.
                            TemperamentSettingsPage_vz2T9sI_lambda_57(dialogKind, DialogKind.SwitchToEqual)
                        } else {
                            // 直接切换并执行
                            TemperamentSettingsPage_vz2T9sI_switchToEqualAndSave(
                                viewModel = viewModel,
                                context = context,
                                temperamentType = temperamentType,
                                pendingEdit = pendingEdit,
                                focusManager = focusManager,
                                keyboardController = keyboardController,
                                scope = scope,
                                applyDone = applyDone,
                                errorMessage = errorMessage,
                                isSaving = isSaving,
                                savedTemperament = savedTemperament,
                                editableTemperament = editableTemperament,
                                successMessage = successMessage,
                                hasChanges = hasChanges
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = buttonInactiveBg,
                        contentColor = buttonInactiveFg,
                        disabledContainerColor = buttonInactiveBg,
                        disabledContentColor = buttonInactiveFg
                    ),
                    border = null
                ) { Text(stringResource(R.string.switch_to_equal_temperament)) }
            }

            }
        }
    }

    // 使用公共对话框组件
    TemperamentDialogsHost(
        dialogKind = dialogKind,
        pendingDialog = pendingDialog,
        pendingOverwriteTarget = pendingOverwriteTarget,
        pendingSaveName = pendingSaveName,
        pendingZeroDraftName = pendingZeroDraftName,
        pendingEdit = pendingEdit,
        selectedNote = selectedNote,
        selectedOctave = selectedOctave,
        temperamentType = temperamentType,
        editableTemperament = editableTemperament,
        savedTemperament = savedTemperament,
        existingTemperaments = existingTemperaments,
        finalTemperament = viewModel.draft.finalTemperamentCents.collectAsState().value,
        hasChanges = hasChanges,
        errorMessage = errorMessage,
        isSaving = isSaving,
        viewModel = viewModel,
        scope = scope,
        focusManager = focusManager,
        keyboardController = keyboardController,
        repository = repository
    )
}
