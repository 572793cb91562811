/*
 * Backs the settings-presets screen by finding which saved preset matches a preferences snapshot
 * and by resolving import conflicts. UI state, dialog state and one-off events are held in flows.
 * Conflict resolution depends on pendingImportConflict having been set first. It applies the
 * chosen action, reloads cachedPresets and then calls processNextImportStep.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.SettingsPresetsRepository
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SettingsPresetsViewModel(app: Application) : AndroidViewModel(app) {

    private companion object {}

    enum class ConflictAction { SKIP, COPY, UPDATE }

    // “应用于全部”时记住的冲突处理方式
    @Volatile
    private var importAutoAction: ConflictAction? = null

    // 等待用户处理的导入冲突
    @Volatile
    private var pendingImportConflict: DialogState.ImportConflict? = null

    private val repo = SettingsPresetsRepository(app)

    private val _ui = MutableStateFlow(UiState())

    /**
     * The extra buffer lets tryEmit hand off up to 16 events without suspending.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 16)

    private val _dialog = MutableStateFlow<DialogState?>(null)

    /** 缓存的预设列表 */
    @Volatile
    private var cachedPresets: List<SettingsPresetsRepository.SettingsPreset>? = null

    /**
     * A preset qualifies only if every compared key passes matchesRelaxed, and its score counts
     * exact matches. Presets with no items are skipped, and a null result means nothing qualified.
     */
    private fun computeMatchedPresetId(
        presets: List<SettingsPresetsRepository.SettingsPreset>,
        snapshot: Preferences
    ): String? {
        // Keys become plain names so they can be looked up against the string keys of preset
        // items.
        val curMap = snapshot.asMap().entries.associate { (k, v) -> k.name to (v as Any?) }

        // The keys are the union of the snapshot's keys and every preset's keys, minus the
        // excluded ones.
        val keys = LinkedHashSet<String>().apply {
            addAll(curMap.keys)
            presets.forEach { meta -> addAll(meta.items.keys) }
            removeAll(SettingsPresetsRepository.EXCLUDED_KEYS)
        }

        var bestId: String? = null
        // Starting at -1 lets a qualifying preset with zero exact matches still be chosen.
        var bestScore = -1

        presets.forEach { meta ->
            if (meta.items.isEmpty()) return@forEach

            // 所有键都需宽松匹配；精确匹配的键数作为得分
            var score = 0
            for (k in keys) {
                // A key that the preset lacks is compared as NullV.
                val pv = meta.items[k] ?: SettingsPresetsRepository.PresetValue.NullV
                val cur = curMap[k]
                if (!pv.matchesRelaxed(cur, k)) return@forEach
                if (pv.matches(cur)) score++
            }

            // The strict comparison keeps the earlier preset on a tie, so if A and B both score 3,
            // A wins.
            if (score > bestScore) {
                bestScore = score
                bestId = meta.id
            }
        }

        return bestId
    }

    // ==========================================================
    // Import conflict
    // ==========================================================

    fun resolveImportConflict(
        action: ConflictAction,
        applyToAll: Boolean
    ) {
        // A repeated call, made after the pending conflict has been cleared, does nothing.
        val pending = pendingImportConflict ?: return

        // 先关掉弹窗
        pendingImportConflict = null

        AppLog.i("PresetsVM") {
            "resolveImportConflict action=$action applyToAll=$applyToAll incoming=${pending.entry.parsedName} targetId=${pending.updateTargetId} targetName=${pending.updateTargetName}"
        }

        // 写 autoAction，后续冲突自动套用
        if (applyToAll) {
            importAutoAction = action
            AppLog.i("PresetsVM") { "resolveImportConflict set autoAction=$action" }
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                _dialog.value = null
                _ui.value = _ui.value.copy(busyMessage = "正在导入…")

                // 执行当前这条
                applyImportAction(action, pending.entry, pending.updateTargetId)

                // 刷新缓存列表，继续下一步导入
                cachedPresets = repo.listPresets()
                processNextImportStep()
            } catch (t: Throwable) {
                // On failure processNextImportStep is not reached, so the remaining import steps
                // stop here.
                AppLog.e("PresetsVM", t) { "resolveImportConflict failed msg=${t.message ?: "unknown"}" }
                _events.tryEmit(UiEvent.Toast("导入处理失败：${t.message ?: "未知错误"}"))
                _ui.value = _ui.value.copy(busyMessage = null)
            }
        }
    }

}
