/*
 * Drives a presets settings screen by keeping one UiState in a StateFlow and sending one-shot
 * toasts through a SharedFlow. Each user action starts work on the IO dispatcher and calls
 * SettingsPresetsRepository. It then folds the result into the state with update, so the busy
 * flag, status text, preview text and open dialog change together at each step. The view shows
 * whatever DialogState the state holds, and consumeDialog or dismissDialog clears it. Export saves
 * under a suggested name, or opens a SaveConflict dialog if the repository reports a name clash.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.SettingsPresetsRepository
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsPresetsViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = SettingsPresetsRepository(app)

    /**
     * A null dialog means no dialog is open. richText is replaced only by refresh.
     */
    data class UiState(
        val isBusy: Boolean = false,
        val statusText: String? = null,
        val richText: SettingsPresetsRepository.SpanTextData? = null,
        val dialog: DialogState? = null
    )

    sealed class UiEvent {
        data class Toast(val message: String) : UiEvent()
    }

    /**
     * Each variant carries the data its dialog needs. Import holds the raw text read from the
     * picked file. SaveConflict holds both the typed name and the clashing preset, so the user can
     * pick between them.
     */
    sealed class DialogState {
        data class Import(val content: String) : DialogState()

        data class SaveConflict(
            val inputName: String,
            val mustBeCopy: Boolean,
            val updateTargetId: String?,
            val updateTargetName: String?,
            val content: String
        ) : DialogState()

        data class NameInput(
            val presetId: String,
            val currentName: String
        ) : DialogState()

        data object ImportSelect : DialogState()
        data class ImportList(val list: List<UserPresetInfo>) : DialogState()
        data class DeleteChoose(val list: List<UserPresetInfo>) : DialogState()
        data class DeleteAll(val total: Int) : DialogState()
    }

    enum class ConflictAction {
        SKIP,
        COPY,
        UPDATE
    }

    data class UserPresetInfo(
        val id: String,
        val name: String,
        val typeLabel: String,
        val updatedAt: Long
    )

    private val _ui = MutableStateFlow(UiState())
    /**
     * With four extra slots and DROP_OLDEST, tryEmit never suspends or fails. Once four toasts are
     * waiting unread, a fifth pushes out the oldest. Because replay is zero, toasts emitted while
     * nothing is collecting are lost.
     */
    private val _events = MutableSharedFlow<UiEvent>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    fun consumeDialog() {
        AppLog.i(LOG_TAG) { "consumeDialog" }
        _ui.update { it.copy(dialog = null) }
    }

    /**
     * Apart from its log line, this behaves exactly like consumeDialog.
     */
    fun dismissDialog() {
        AppLog.i(LOG_TAG) { "dismissDialog" }
        consumeDialog()
    }

    fun refresh() {
        // The second value of the pair is ignored. refresh runs on the caller's thread, which is
        // the IO dispatcher when called from the export and rename coroutines.
        val (text, _) = repo.loadSavedSettingsForDisplayRich()
        _ui.update { it.copy(richText = text) }
    }

    // ============================= 导出（保存） =============================
    fun onRequestExport() {
        AppLog.i(LOG_TAG) { "onRequestExport" }

        // The busy flag is set inside the coroutine, so it is not yet true when onRequestExport
        // returns.
        viewModelScope.launch(Dispatchers.IO) {
            _ui.update { it.copy(isBusy = true, statusText = "正在准备导出…") }
            try {
                val activeId = repo.getActivePresetId()
                val maxDefaults = repo.loadMaxDefaultsOrFallback()

                val fileText = repo.getHuamaiPrototypesFileText()
                val segments = repo.splitPrototypesFileText(fileText)
                // With no segments, nothing is saved. The busy flag is cleared here because the
                // return skips the later updates.
                if (segments.isEmpty()) {
                    _ui.update { it.copy(isBusy = false, statusText = "当前没有任何经脉") }
                    _events.tryEmit(UiEvent.Toast("当前没有任何经脉"))
                    return@launch
                }

                val maxScale = repo.buildScaleFromPrototypes(
                    segmentsInOrder = segments,
                    hExclusiveMax = maxDefaults.hExclusiveMax,
                    defaultLo = maxDefaults.defaultLo,
                    defaultHi = maxDefaults.defaultHi
                )

                // A failure while reading the MIDI channel config falls back to a fixed config, so
                // export still goes ahead.
                val midiCfg = try {
                    midiChannelProgramJson()
                } catch (t: Throwable) {
                    AppLog.e(LOG_TAG, throwable = t) {
                        "onRequestExport midiChannelProgramJson failed -> fallback={}"
                    }
                    MidiChannelProgramConfig(10, null)
                }
                val jsoneMap = loadMidiTuningMaps("p10")

                val suggested = buildDefaultPresetName(activeId)
                // updateExisting is false and there is no target, so a name clash shows up as
                // FileConflictException instead of overwriting.
                repo.saveCurrentConfigAs(
                    suggestedName = suggested,
                    updateExisting = false,
                    updateTargetId = null,
                    fileText = fileText,
                    activePresetId = activeId,
                    maxScaleToSave = maxScale,
                    midiChannelProgramConfig = midiCfg,
                    jsoneMap = jsoneMap
                )

                _ui.update { it.copy(isBusy = false, statusText = "已另存") }
                _events.tryEmit(UiEvent.Toast("已另存"))
                refresh()

            } catch (e: FileConflictException) {
                // existing may be null. In that case the dialog and status text show the raw id
                // instead of a name. The file text is read again so the dialog can carry it.
                val existing = repo.findExistingPreset(e.existingId)
                val conflictContent = repo.getHuamaiPrototypesFileText()
                _ui.update { it.copy(
                    isBusy = false,
                    dialog = DialogState.SaveConflict(
                        inputName = e.inputName,
                        mustBeCopy = false,
                        updateTargetId = e.existingId,
                        updateTargetName = existing?.name ?: e.existingId,
                        content = conflictContent
                    ),
                    statusText = "档案重名，请选择：另存为其他名字 / 更新“${existing?.name ?: e.existingId}”"
                ) }
            } catch (e: Exception) {
                val msg = e.message ?: "未知错误"
                _ui.update { it.copy(isBusy = false, statusText = "导出失败：$msg") }
                _events.tryEmit(UiEvent.Toast("导出失败：$msg"))
            } catch (t: Throwable) {
                AppLog.e(LOG_TAG, throwable = t) { "onRequestExport failed unexpectedly" }
                val msg = t.message ?: "发生错误，操作失败"
                _ui.update { it.copy(isBusy = false, statusText = msg) }
                _events.tryEmit(UiEvent.Toast(msg))
            }
        }
    }

    /** 修改档案标题：名字先经过文件名清理，然后在后台重命名并刷新 */
    fun renameTitle(presetId: String, rawName: String) {
        // The name is cleaned on the calling thread before the coroutine starts, so the log and
        // the toast show the cleaned name.
        val name = repo.sanitizeFileName(rawName)
        AppLog.i(LOG_TAG) { "renameTitle start presetId=$presetId newName=$name" }
        viewModelScope.launch(Dispatchers.IO) {
            // On failure the status text is cleared. On success it is left as the in-progress
            // message.
            runCatching {
                _ui.update { it.copy(statusText = "正在修改标题…") }
                repo.renamePresetTitle(presetId, name)
                AppLog.i(LOG_TAG) { "renameTitle success presetId=$presetId newName=$name" }
                _events.tryEmit(UiEvent.Toast("已修改标题：$name"))
                refresh()
            }.onFailure { e ->
                AppLog.e(LOG_TAG, throwable = e) {
                    "renameTitle failed presetId=$presetId msg=${e.message ?: "unknown"}"
                }
                _events.tryEmit(UiEvent.Toast("修改失败：${e.message ?: "未知错误"}"))
                _ui.update { it.copy(statusText = null) }
            }
        }
        // The dialog closes at once, without waiting for the rename to finish.
        dismissDialog()
    }

// ============================= 导入（从文件） =============================

    /** 在选择 ImportSelect 后调用，刷新列表供 ImportList 使用 */
    fun refreshImportList() {
        viewModelScope.launch(Dispatchers.IO) {
            val arr = repo.ui_getUserPresetNames()
            val list = mutableListOf<UserPresetInfo>()
            // Entries that are not JSON objects are skipped. A missing typeLabel defaults to
            // MANUAL, and a missing updatedAt defaults to 0.
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    UserPresetInfo(
                        id = o.optString("id"),
                        name = o.optString("name"),
                        typeLabel = o.optString("typeLabel", "MANUAL"),
                        updatedAt = o.optLong("updatedAt", 0L)
                    )
                )
            }
            // The sort compares strings by character code, so it is case-sensitive: "Zeta" comes
            // before "alpha".
            val sorted = list.sortedBy { it.name }
            _ui.update { it.copy(dialog = DialogState.ImportList(sorted)) }
        }
    }

    /**
     * Builds the list the same way as refreshImportList, but opens the DeleteChoose dialog
     * instead.
     */
    fun refreshDeleteChoose() {
        viewModelScope.launch(Dispatchers.IO) {
            val arr = repo.ui_getUserPresetNames()
            val list = mutableListOf<UserPresetInfo>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    UserPresetInfo(
                        id = o.optString("id"),
                        name = o.optString("name"),
                        typeLabel = o.optString("typeLabel", "MANUAL"),
                        updatedAt = o.optLong("updatedAt", 0L)
                    )
                )
            }
            val sorted = list.sortedBy { it.name }
            _ui.update { it.copy(dialog = DialogState.DeleteChoose(sorted)) }
        }
    }

    /** 读取指定文件路径，并打开 Import 对话框 */
    fun onPickFile(uri: Uri) {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val text = readTextFromUri(app, uri)
                // A null or blank read only sets status text and opens no dialog.
                if (text.isNullOrBlank()) {
                    _ui.update { it.copy(statusText = "未选择文件或文件为空") }
                    return@launch
                }
                _ui.update { it.copy(
                    dialog = DialogState.Import(text),
                    statusText = "请选择导入目标"
                ) }
            } catch (e: Exception) {
                _ui.update { it.copy(statusText = "读取失败：${e.message ?: "未知错误"}") }
            }
        }
    }

    private companion object {
        const val LOG_TAG = "PresetsVM"
    }
}
