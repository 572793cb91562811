/*
 * Drives the metronome screen. User actions either write settings into the preferences DataStore
 * through coroutines in viewModelScope, or update in-memory state flows that hold tap-tempo
 * estimates and dialog drafts. Both dialogs follow one cycle: opening seeds a draft from the
 * current uiState, each draft setter replaces the held value with a modified copy, and confirming
 * passes the draft to the matching update method and then hides the dialog. Confirm does nothing
 * unless the dialog is visible, so an open call must come first. BPM changes are clamped to
 * 10..400 and skipped when they leave the value unchanged.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MetronomeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each edit is launched on viewModelScope, so the update methods return before the write
     * completes.
     */
    private val dataStore = application.getAppDataStore()

    /**
     * Fixed at 4/4; updateTimeSignature never changes it.
     */
    private val tapper = TapTempoCalculator(TimeSignature(4, 4))

    /** 最近一次 Tap-Tempo 估算的 BPM（四分音符），无则为 null */
    private val tapBpmMem = MutableStateFlow<Int?>(null)

    // === 细分弹窗状态（UI-only）===
    private val subdivDialogMem = MutableStateFlow(SubdivDialogMem())

    // === Auto-BPM 弹窗状态（UI-only 草稿）===
    private val autoDialogMem = MutableStateFlow(AutoDialogMem())

    // 自动变速的计数方式：按时间或按小节
    enum class AutoMode {
        TIME,
        BARS
    }

    // --- 节拍细分 ---
    fun updateBeatSubdivision(type: BeatSubdivision) {
        // Requests are dropped while subdivision is disabled, the same guard openSubdivisionDialog
        // uses; the value is stored by its enum name.
        if (!uiState.value.subdivisionEnabled) return
        viewModelScope.launch {
            dataStore.edit { it[Settings.SettingsKeys.BEAT_SUBDIV] = type.name }
        }
    }

    fun openSubdivisionDialog() {
        val s = uiState.value
        if (!s.subdivisionEnabled) return       // 禁用时不允许打开
        // The draft starts at the currently stored subdivision.
        subdivDialogMem.value = SubdivDialogMem(true, s.beatSubdivision)
    }

    fun selectSubdivisionDraft(type: BeatSubdivision) {
        subdivDialogMem.value = subdivDialogMem.value.copy(draft = type)
    }

    fun dismissSubdivisionDialog() {
        subdivDialogMem.value = subdivDialogMem.value.copy(visible = false)
    }

    fun confirmSubdivisionDialog() {
        val mem = subdivDialogMem.value
        // A confirm that arrives after the dialog was dismissed, such as a repeated tap, is
        // ignored.
        if (!mem.visible) return
        updateBeatSubdivision(mem.draft)
        dismissSubdivisionDialog()
    }

    fun openAutoRhythmDialog() {
        // 防连点：已经打开就直接返回
        if (autoDialogMem.value.visible) return
        val s = uiState.value                   // 唯一真相：已持久化设置
        // The stored interval is split into minutes and seconds for the two pickers, and confirm
        // joins them again with mmSsToMs.
        val (m, sec) = splitMmSs(s.autoEveryMs)
        autoDialogMem.value = AutoDialogMem(
                true,
                s.autoEnabled,
                s.autoMode,
                s.autoStepBpmBars,
                s.autoStepBpmTime,
                s.autoEveryBars,
                m,
                sec
        )
    }
    fun selectAutoEnabledDraft(enabled: Boolean) { autoDialogMem.value = autoDialogMem.value.copy(enabled = enabled) }
    fun dismissAutoRhythmDialog() { autoDialogMem.value = autoDialogMem.value.copy(visible = false) }
    fun selectAutoModeDraft(mode: AutoMode) { autoDialogMem.value = autoDialogMem.value.copy(mode = mode) }
    /**
     * These setters clamp, so confirm sends values already in range: steps -100..100, bars 0..999,
     * minutes and seconds 0..59.
     */
    fun selectAutoStepBarsDraft(v: Int)       { autoDialogMem.value = autoDialogMem.value.copy(stepBars = v.coerceIn(-100, 100)) }
    fun selectAutoStepTimeDraft(v: Int) { autoDialogMem.value = autoDialogMem.value.copy(stepTime = v.coerceIn(-100, 100)) }
    fun selectAutoEveryBarsDraft(v: Int)   { autoDialogMem.value = autoDialogMem.value.copy(everyBars = v.coerceIn(0, 999)) }
    fun selectAutoMinutesDraft(v: Int)           { autoDialogMem.value = autoDialogMem.value.copy(minutes = v.coerceIn(0, 59)) }
    fun selectAutoSecondsDraft(v: Int)           { autoDialogMem.value = autoDialogMem.value.copy(seconds = v.coerceIn(0, 59)) }

    fun confirmAutoRhythmDialog() {
        val mem = autoDialogMem.value
        if (!mem.visible) return

        val everyMs = mmSsToMs(mem.minutes, mem.seconds)

        updateAutoRhythm(
                enabled = mem.enabled,
                mode = mem.mode,
                stepBpmBars = mem.stepBars,
                stepBpmTime = mem.stepTime,
                everyMs = everyMs,
                everyBars = mem.everyBars
        )
        dismissAutoRhythmDialog()
    }

    // =================== BPM 调整 ===================
    fun changeBpmBy(delta: Int) {
        val cur = uiState.value.bpm
        // At 398 with delta 5 the result clamps to 400; at 400, a further +1 also gives 400 and
        // returns early without a write.
        val newBpm = (cur + delta).coerceIn(10, 400)
        if (newBpm == cur) return
        setBpmInternal(newBpm)
    }

    fun plus()           = changeBpmBy(1)
    fun minus()          = changeBpmBy(-1)
    /**
     * minus(step) negates its argument, so minus(-3) raises the BPM by 3.
     */
    fun plus(step: Int)  = changeBpmBy(step)
    fun minus(step: Int) = changeBpmBy(-step)

    fun updateBpm(value: Int) {
        val cur = uiState.value.bpm
        val newBpm = value.coerceIn(10, 400)
        if (newBpm == cur) return
        setBpmInternal(newBpm)
    }

    fun tap() {
        // A null estimate leaves the previous value in place, and a negative one is stored as 0;
        // the estimate is only held here, never written to the BPM.
        tapper.tap().bpmQuarter?.let { tapBpmMem.value = it.coerceAtLeast(0) }
    }

    /**
     * Clears both the calculator and the held estimate.
     */
    fun resetTap() = tapper.reset().also { tapBpmMem.value = null }

    /**
     * Unlike the dialog path, these writers store their arguments unclamped.
     */
    fun updateAutoEveryMs(ms: Long) {
        viewModelScope.launch { dataStore.edit { it[Settings.SettingsKeys.AUTO_EVERY_MS] = ms } }
    }

    fun updateCountBars(bars: Int) {
        viewModelScope.launch { dataStore.edit { it[Settings.SettingsKeys.COUNT_BARS] = bars } }
    }

    fun updateCountTimeMs(ms: Long) {
        viewModelScope.launch { dataStore.edit { it[Settings.SettingsKeys.COUNT_TIME_MS] = ms } }
    }

    fun updateTimeSignature(num: Int, den: Int) {
        // Comparing the sanitized values means a request that normalizes to the current signature
        // neither dismisses the dialog nor logs.
        val (n, d) = sanitizeTimeSignature(num, den)
        val prev = uiState.value
        if (prev.timeSigNum == n && prev.timeSigDen == d) return

        // 改拍号时关闭可能的细分弹窗，避免残留
        dismissSubdivisionDialog()

        AppLog.i(
                "MetronomeVM",
                "Time signature changed (will reset beat pattern/subdiv)",
                extra = mapOf(
                        "event" to "updateTimeSignature",
                        "from" to "${prev.timeSigNum}/${prev.timeSigDen}",
                        "to" to "$n/$d"
                )
        )

        viewModelScope.launch {
            // Numerator and denominator are written in one edit, so they are committed together.
            dataStore.edit {
                it[Settings.SettingsKeys.TS_NUM] = n
                it[Settings.SettingsKeys.TS_DEN] = d
            }
        }
    }
}
