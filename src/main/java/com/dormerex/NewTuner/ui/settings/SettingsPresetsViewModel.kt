package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.SettingsPresetsRepository
import com.dormerex.NewTuner.logging.AppLog
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class SettingsPresetsViewModel(
    app: Application,
    private val prefsDataStore: DataStore<Preferences>
) : AndroidViewModel(app) {

    private companion object {
        private const val TAG = "PresetsVM"
    }

    enum class ConflictAction {
        SKIP,
        COPY,
        UPDATE
    }

    @Volatile
    private var importAutoAction: ConflictAction? = null

    @Volatile
    private var pendingImportConflict: DialogState.ImportConflict? = null

    @Volatile
    private var pendingSaveConflict: DialogState.SaveConflict? = null

    private val repo = SettingsPresetsRepository(app.applicationContext)

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    private val _dialog = MutableStateFlow<DialogState?>(null)
    val dialog: StateFlow<DialogState?> = _dialog.asStateFlow()

    /**
     * Holds one event when no collector is waiting, so tryEmit can succeed without suspending; a
     * second event is dropped until the first is taken.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<UiEvent> = _events.asSharedFlow()

    /**
     * The zone is read once at construction; a later device zone change does not affect
     * formatting.
     */
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        .withZone(ZoneId.systemDefault())

    @Volatile
    private var cachedPresets: List<SettingsPresetsRepository.SettingsPreset> = emptyList()

    @Volatile
    private var cachedSystemPresets: List<SettingsPresetsRepository.SettingsPreset> = emptyList()

    @Volatile
    private var importQueue = ArrayDeque<SettingsPresetsRepository.ImportEntry>()

    @Volatile
    private var pendingImportPresetEntries: List<SettingsPresetsRepository.ImportEntry> = emptyList()

    @Volatile
    private var pendingImportPlaylistEntries: List<SettingsPresetsRepository.PlaylistEntry> = emptyList()

    @Volatile
    private var existingImportHashSet: MutableSet<String> = LinkedHashSet()

    @Volatile
    private var importStats = ImportStats()

    init {
        AppLog.i(TAG) { "init SettingsPresetsViewModel" }
        // The observer starts before the first refresh.
        observePrefsChanges()
        refresh()
    }

    // Log-safe form of a URI: scheme, authority and last path segment only.
    private fun Uri.safeLog(): String {
        val scheme = scheme ?: "-"
        val authority = authority ?: "-"
        val last = lastPathSegment ?: "-"
        return "$scheme://$authority/$last"
    }

    private fun observePrefsChanges() {
        viewModelScope.launch(Dispatchers.IO) {
            prefsDataStore.data
                .collectLatest {
                    refresh()
                }
        }
    }

}
