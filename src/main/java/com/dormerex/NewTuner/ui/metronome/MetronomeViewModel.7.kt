package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MetronomeViewModel(application: Application) : AndroidViewModel(application) {
    private val metronomeManager = MetronomeManager(application)

    /** Metronome state exposed to the UI. */
    val state: StateFlow<MetronomeUiState> = metronomeManager.state

    /** Playlist management state (list, loading, selection, errors). */
    private val playlistMem = MutableStateFlow(PlaylistUiState())
    val playlistState: StateFlow<PlaylistUiState> = playlistMem.asStateFlow()

    /**
     * Shared advanced options for auto mode.
     */
    private val _autoModeAdvancedOptions = MutableStateFlow(DEFAULT_AUTO_MODE)
    val autoModeAdvancedOptions: StateFlow<AutoMode> = _autoModeAdvancedOptions.asStateFlow()

    /**
     * Replaces the whole options object without any validation.
     */
    fun updateAutoModeAdvancedOptions(options: AutoMode) {
        _autoModeAdvancedOptions.value = options
    }

    /**
     * Deletes the playlist with the given ID and refreshes the list.
     * - On success:
     *   - If the deleted ID is currently selected, clears selectedId/selectedConfig.
     *   - Reloads playlists.
     * - During deletion:
     *   - Marks deletingId with the playlist id.
     * - On failure:
     *   - Sets errorMessage for UI to display.
     */
    fun deletePlaylist(id: String) {
        viewModelScope.launch {
            // Sets deletingId and clears any earlier error before the delete starts, so the UI can
            // show progress for this ID.
            playlistMem.update { it.copy(deletingId = id, errorMessage = null) }
            AppLog.w("MetronomePlaylist", "Deleting playlist", data = mapOf("event" to "delete_start", "playlistId" to id))
            runCatching {
                // Only the use case call runs on the IO dispatcher; the state updates after it
                // stay in viewModelScope.
                withContext(Dispatchers.IO) {
                    deletePlaylistUseCase(id)
                }
            }.onSuccess { deleted ->
                AppLog.w("MetronomePlaylist", "Playlist deleted", data = mapOf("event" to "delete_ok", "playlistId" to id, "deleted" to deleted))
                // Selection is cleared only when the deleted ID was the selected one, and
                // selectedId and selectedConfig are always cleared together.
                playlistMem.update { current ->
                    val newSelectedId = if (current.selectedId == id) null else current.selectedId
                    val newSelectedConfig = if (current.selectedId == id) null else current.selectedConfig
                    current.copy(
                        selectedId = newSelectedId,
                        selectedConfig = newSelectedConfig,
                    )
                }
                loadPlaylists()
                // deletingId is cleared only after loadPlaylists() returns.
                playlistMem.update { it.copy(deletingId = null, errorMessage = null) }
            }.onFailure { e ->
                playlistMem.update {
                    // The UI gets a fixed message; the exception itself goes only to the log
                    // below.
                    it.copy(deletingId = null, errorMessage = "删除失败")
                }
                AppLog.e("MetronomePlaylist", "Failed to delete playlist", e, data = mapOf("event" to "delete_failed", "playlistId" to id))
            }
        }
    }

}
