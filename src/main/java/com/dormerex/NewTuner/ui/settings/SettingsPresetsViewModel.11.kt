/*
 * Holds the state for a presets settings screen. The view model binds to the application's
 * preferences DataStore and keeps an immutable UiState seeded with defaults. Nested types describe
 * system and custom preset rows, a toast event and counters for an import run. Its factory cannot
 * build the view model, because create always throws, so the Application has to be supplied
 * through another factory.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SettingsPresetsViewModel(application: Application) : AndroidViewModel(application) {
    /* =========================
       DataStore
       ========================= */

    private val prefsDataStore: DataStore<Preferences> = application.dataStore

    /**
     * Starts with loading set to true, no busy text and both preset lists empty, and is exposed
     * only through the read-only StateFlow type.
     */
    private val ui: StateFlow<UiState> = MutableStateFlow(UiState())

    /* =========================
       预设
       ========================= */

    enum class PresetSource { SYSTEM, CUSTOM }

    data class PresetItemUi(
        val id: String,
        val name: String,
        val createdAt: Long,
        val subtitle: String,
        val matched: Boolean
    )

    data class SystemPresetItemUi(
        val id: String,
        val name: String,
        val subtitle: String
    )

    /**
     * Every field is a val, so a new state comes from copy rather than in-place edits.
     */
    data class UiState(
        val loading: Boolean = true,
        val busyText: String? = null,
        val systemItems: List<SystemPresetItemUi> = emptyList(),
        val items: List<PresetItemUi> = emptyList()
    )

    sealed class UiEvent {
        data class Toast(
            val msg: String
        ) : UiEvent()
    }

    /**
     * Every counter is a var starting at zero, so one instance can be incremented in place during
     * an import.
     */
    data class ImportStats(
        var imported: Int = 0,
        var skippedHash: Int = 0,
        var skippedEquivalent: Int = 0,
        var updated: Int = 0,
        var playlistImported: Int = 0,
        var playlistSkippedSame: Int = 0,
        var playlistRenamed: Int = 0
    )

    class Factory(
        private val prefsDataStore: DataStore<Preferences>
    ) : ViewModelProvider.Factory {
        /**
         * Always ends in IllegalStateException, either from the null check or from the
         * unconditional throw after it, so this never returns a T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            ViewModelProvider.AndroidViewModelFactory.getInstance(Application())
                ?: throw IllegalStateException(
                    "Required value was null."
                )

            throw IllegalStateException(
                "请不要直接用这个 Factory.create()；在 SettingsSplitShell 里用 AndroidViewModelFactory/或自定义 extras 注入 Application。"
            )
        }
    }
}
