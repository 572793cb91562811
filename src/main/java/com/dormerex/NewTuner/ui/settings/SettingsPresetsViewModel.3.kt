/*
 * Holds the dialog state for a settings-presets screen and stages import entries until the user
 * confirms or cancels. Request methods set the dialog, and cancelling or confirming clears the
 * staged lists and the dialog. Confirming imports the staged presets and playlist on the IO
 * dispatcher through the repository.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.SettingsPresetsRepository
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SettingsPresetsViewModel(app: Application) : AndroidViewModel(app) {

    val repo = SettingsPresetsRepository(app)

    /**
     * Volatile, so a write from one thread is seen by a later read on another.
     */
    @Volatile
    private var pendingImportPresetEntries: List<SettingsPresetsRepository.ImportEntry> = emptyList()

    @Volatile
    private var pendingImportPlaylistEntries: List<SettingsPresetsRepository.PlaylistEntry> = emptyList()

    /**
     * Null means no dialog is shown.
     */
    private val _dialog = MutableStateFlow<DialogState?>(null)

    fun requestDelete(presetId: String) {
        _dialog.value = DialogState.ConfirmDelete(presetId)
    }

    fun requestEditTitle(presetId: String, currentName: String) {
        _dialog.value = DialogState.EditTitle(presetId = presetId, currentName = currentName)
    }

    fun dismissDialog() {
        _dialog.value = null
    }

    fun cancelImportSelection() {
        pendingImportPresetEntries = emptyList()
        pendingImportPlaylistEntries = emptyList()
        _dialog.value = null
    }

    fun confirmImportSelection(importPresets: Boolean, importPlaylist: Boolean) {
        // Both lists are copied into locals before they are cleared, so the coroutine imports what
        // was staged and not the emptied lists.
        val presetEntries = pendingImportPresetEntries
        val playlistEntries = pendingImportPlaylistEntries
        AppLog.i("PresetsVM") {
            "confirmImportSelection importPresets=$importPresets importPlaylist=$importPlaylist " +
                "presets=${presetEntries.size} playlist=${playlistEntries.size}"
        }
        pendingImportPresetEntries = emptyList()
        pendingImportPlaylistEntries = emptyList()
        _dialog.value = null

        viewModelScope.launch(Dispatchers.IO) {
            if (importPresets && presetEntries.isNotEmpty()) {
                val imported = repo.importPresetEntries(presetEntries)
                // With 5 entries and 3 imported, this logs skipped=2, and the selected preset is
                // refreshed because imported is above zero.
                AppLog.i("PresetsVM") { "importPresetEntries done imported=$imported skipped=${presetEntries.size - imported}" }
                if (imported > 0) repo.refreshSelectedPreset()
            }
            if (importPlaylist && playlistEntries.isNotEmpty()) {
                val ok = repo.importPlaylistEntries(playlistEntries, replaceAll = true, localOnly = false)
                AppLog.i("PresetsVM") { "importPlaylistEntries done ok=$ok size=${playlistEntries.size}" }
            }
        }
    }

    fun createPreset(rawName: String) {
        // The name is sanitized before launch, and the dialog closes without waiting for creation
        // to finish.
        val name = repo.sanitizeFileName(rawName)
        viewModelScope.launch(Dispatchers.IO) {
            repo.createAndCaptureNewPreset(name)
        }
        dismissDialog()
    }

}
