/*
 * Reads a user-chosen file into memory through a ContentResolver on the IO dispatcher, passes the
 * bytes and the app's package name to the repository's scan, then either shows a toast that
 * nothing is importable or stores the scanned preset and playlist entries and opens a
 * content-selection dialog. The UI observes three streams: ui carries progress text, dialog holds
 * the active dialog, and events delivers one-shot toasts and reload requests. The pending entry
 * fields hold the scan result between the scan and the user's choice in the dialog. Any exception
 * in reading or scanning is logged, shown as a toast, and clears the progress message.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.SettingsPresetsRepository
import com.dormerex.NewTuner.logging.AppLog
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SettingsPresetsViewModel(
    application: Application,
    private val repo: SettingsPresetsRepository
) : AndroidViewModel(application) {

    /**
     * message holds progress text during an import and is reset to null when the import finishes,
     * whether it succeeds or fails.
     */
    data class UiState(
        val presets: List<SettingsPresetsRepository.Preset> = emptyList(),
        val isBusy: Boolean = false,
        val message: String? = null
    )

    /**
     * A null value in _dialog means no dialog is shown. ImportSelectContents mirrors the scan: 3
     * presets and 0 playlist entries give hasPresetEntries=true, presetCount=3,
     * hasPlaylistEntries=false, playlistCount=0.
     */
    sealed class DialogState {
        data class ApplyConfirm(val presetName: String) : DialogState()
        data class DeleteConfirm(val presetName: String) : DialogState()
        data object MergeConfirm : DialogState()
        data class ImportSelectContents(
            val hasPresetEntries: Boolean,
            val presetCount: Int,
            val hasPlaylistEntries: Boolean,
            val playlistCount: Int
        ) : DialogState()
    }

    sealed class UiEvent {
        data class Toast(val message: String) : UiEvent()
        data object ReloadTuningConfig : UiEvent()
        data object ReloadAllConfig : UiEvent()
    }

    private val _ui = MutableStateFlow(UiState(isBusy = false))
    val ui: StateFlow<UiState> = _ui

    private val _dialog = MutableStateFlow<DialogState?>(null)
    val dialog: StateFlow<DialogState?> = _dialog

    /**
     * With an extra buffer of 64, tryEmit can succeed from the coroutine without suspending; its
     * Boolean result is not checked.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<UiEvent> = _events

    // Scanned entries kept until the user picks which contents to import.
    @Volatile
    private var pendingImportPresetEntries: List<SettingsPresetsRepository.ImportEntry>? = null

    @Volatile
    private var pendingImportPlaylistEntries: List<SettingsPresetsRepository.PlaylistEntry>? = null

    fun importFromFile(contentResolver: ContentResolver, fileUri: Uri) {
        AppLog.i(TAG) { "importFromFile start uri=${fileUri.safeLog()}" }
        // The blocking stream read runs on Dispatchers.IO, and viewModelScope cancels the job when
        // the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                _ui.value = _ui.value.copy(message = "正在读取导入文件…")
                // The whole file is buffered in memory. If openInputStream returns null, error()
                // throws an IllegalStateException, which onFailure then reports.
                val bytes = contentResolver.openInputStream(fileUri)?.use { input ->
                    val bout = ByteArrayOutputStream()
                    input.copyTo(bout)
                    bout.toByteArray()
                } ?: error("无法读取导入文件")

                AppLog.i(TAG) { "importFromFile read bytes=${bytes.size}" }

                val packageName = getApplication<Application>().packageName
                _ui.value = _ui.value.copy(message = "正在解析导入包…")

                val scanned = repo.scanImportPackage(packageName, bytes)
                val entries = scanned.presetEntries
                val playlistEntries = scanned.playlistEntries

                AppLog.i(TAG) { "importFromFile scan result presets=${entries.size} playlist=${playlistEntries.size}" }

                if (entries.isEmpty() && playlistEntries.isEmpty()) {
                    AppLog.w(TAG) { "importFromFile no importable content" }
                    _events.tryEmit(UiEvent.Toast("导入文件内没有可导入内容"))
                    _ui.value = _ui.value.copy(message = null)
                    return@launch
                }

                // Both lists are stored before the dialog is published, so they are already set by
                // the time the dialog appears.
                pendingImportPresetEntries = entries
                pendingImportPlaylistEntries = playlistEntries
                _ui.value = _ui.value.copy(message = null)
                _dialog.value = DialogState.ImportSelectContents(
                    hasPresetEntries = entries.isNotEmpty(),
                    presetCount = entries.size,
                    hasPlaylistEntries = playlistEntries.isNotEmpty(),
                    playlistCount = playlistEntries.size
                )
                AppLog.i(TAG) { "importFromFile show ImportSelectContentsDialog" }
            }.onFailure { ex ->
                AppLog.e(TAG, ex) { "importFromFile failed msg=${ex.message ?: "unknown"}" }
                // If the exception has no message, a fixed fallback text is used.
                _events.tryEmit(UiEvent.Toast("导入失败：${ex.message ?: "未知错误"}"))
                _ui.value = _ui.value.copy(message = null)
            }
        }
    }

    /**
     * Truncation example: a 200-character URI is logged as its first 160 characters plus "…",
     * which is 161 characters in total.
     */
    private fun Uri.safeLog(): String {
        val s = toString()
        val max = 160
        return if (s.length <= max) s else s.substring(0, max) + "…"
    }

    private companion object {
        const val TAG = "PresetsVM"
    }
}
