/*
 * Backs the metronome screen: it exposes a single UI state flow and persists user edits through
 * the app's DataStore, with each write launched in viewModelScope. Tap-tempo state is kept in
 * memory only. A set of pure helpers turns milliseconds, bar counts, step values and tap BPM into
 * the fixed-width strings the screen shows.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.getAppDataStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MetronomeViewModel(application: Application) : AndroidViewModel(application) {

    enum class CountMode { BARS, TIME }
    enum class AutoMode { TIME, BARS }

    enum class BeatAccent { STRONG, SECONDARY, WEAK, REST }

    companion object {
        private val DEFAULT_ACCENTS_4_4: List<BeatAccent> = listOf(
            BeatAccent.STRONG,
            BeatAccent.WEAK,
            BeatAccent.SECONDARY,
            BeatAccent.WEAK,
        )
        private val DEFAULT_COUNT_MODE = CountMode.BARS // 统计列默认：小节模式
        internal val DEFAULT_AUTO_MODE = AutoMode.TIME   // 自动列默认：时间模式
    }

    // ---- Persistence (DataStore) ----
    private val dataStore: DataStore<Preferences> = application.getAppDataStore()
    /**
     * The tap calculator is built for a fixed 4/4 signature and is cleared together with tapBpmMem
     * when everything is reset.
     */
    private val tapper = TapTempoCalculator(TimeSignature(numerator = 4, denominator = 4))

    /** 轻拍速度 */
    private val tapBpmMem = MutableStateFlow<Int?>(null)

    val uiState: StateFlow<MetronomeUiState>

    fun updateBeatAccent(index: Int, accent: BeatAccent) {
        val old = uiState.value.beatAccents
        // An out-of-range index is ignored rather than throwing.
        if (index !in old.indices) return
        // The list is copied so the current state's list is never mutated in place.
        val updated = old.toMutableList().also { it[index] = accent }
        // The store edit runs in a coroutine, so the change has not been written when this method
        // returns.
        viewModelScope.launch {
            dataStore.edit { prefs -> prefs.updateBeatAccentEdit(updated) }
        }
    }

    fun resetAllToDefaults() {
        // The dialogs are closed first and the tap memory is cleared synchronously; only the store
        // reset runs asynchronously.
        dismissSubdivisionDialog()
        dismissAutoRhythmDialog()

        viewModelScope.launch {
            dataStore.edit { prefs -> prefs.resetAllToDefaultsEdit() }
        }
        tapper.reset()
        tapBpmMem.value = null
    }

    /**
     * The base counts are always zeroed here, whatever the state holds.
     */
    private fun MetronomeUiState.toPlaybackConfig(): MetronomePlaybackConfig =
        MetronomePlaybackConfig(
            bpm = bpm,
            timeSigNum = timeSigNum,
            timeSigDen = timeSigDen,
            beatAccents = beatAccents,
            soundType = soundType,
            beatSubdivision = beatSubdivision,
            subdivisionEnabled = subdivisionEnabled,
            autoEnabled = autoEnabled,
            autoMode = autoMode,
            autoStepBpmBars = autoStepBpmBars,
            autoStepBpmTime = autoStepBpmTime,
            autoEveryMs = autoEveryMs,
            autoEveryBars = autoEveryBars,
            countMode = countMode,
            baseCountBars = 0,
            baseCountTimeMs = 0L,
        )

    /**
     * In TIME mode the base and elapsed milliseconds are added with saturation at 3599999000 ms
     * before formatting as hh:mm:ss. In bar mode the count is zero-based: with base 5, bar1Based 1
     * shows 5 and bar1Based 3 shows 7, capped at 999999.
     */
    private fun buildPlayCountDisplayText(storeState: MetronomeUiState, playMem: PlaybackMem): String {
        return if (storeState.countMode == CountMode.TIME) {
            val base = playMem.baseCountTimeMs
            val elapsed = playMem.elapsedMs
            val totalMs = MetronomeCountLimits.satAddLong(base, elapsed, 3599999000L)
            val count = totalMs
            formatHms(count)
        } else {
            // 从 1 开始计数：第 1 拍显示 0，满一小节后进 1
            val elapsedFromOne = (playMem.bar1Based - 1).coerceAtLeast(0)
            MetronomeCountLimits.satAddInt(playMem.baseCountBars, elapsedFromOne, 999999).toString()
        }
    }

    /**
     * Tapping cycles STRONG → SECONDARY → WEAK → REST and back to STRONG.
     */
    private fun BeatAccent.next(): BeatAccent = when (this) {
        BeatAccent.STRONG -> BeatAccent.SECONDARY
        BeatAccent.SECONDARY -> BeatAccent.WEAK
        BeatAccent.WEAK -> BeatAccent.REST
        BeatAccent.REST -> BeatAccent.STRONG
    }

    fun cycleBeatAccent(index: Int) {
        // getOrNull makes a bad index a silent no-op.
        val current = uiState.value.beatAccents.getOrNull(index) ?: return
        updateBeatAccent(index, current.next())
    }

    /**
     * A denominator outside TS_DEN_ALLOWED falls back to 4. The numerator is clamped to
     * TS_NUM_RANGE, so 0 becomes the range's first value.
     */
    private fun sanitizeTimeSignature(num: Int, den: Int): Pair<Int, Int> {
        val d = if (den in TS_DEN_ALLOWED) den else 4
        val n = num.coerceIn(TS_NUM_RANGE.first, TS_NUM_RANGE.last)
        return n to d
    }

    private fun defaultUiState(): MetronomeUiState {
        val num = 4
        val den = 4
        val accents = TimeSignatureAccentPreset.defaultAccents(num, den)
        // With the default TIME auto mode this yields "每00:00".
        val autoDefaultText = if (DEFAULT_AUTO_MODE == AutoMode.TIME) "每${formatMmSs(0L)}" else "每0小节"
        // Because the default count mode is BARS, the count label is "计数" and the count text is
        // "0".
        val isTimeMode = DEFAULT_COUNT_MODE == CountMode.TIME
        val countLabelText = if (isTimeMode) "时长" else "计数"
        val countDefaultText = if (isTimeMode) formatHms(0L) else "0"
        val (mmDefault, ssDefault) = splitMmSs(0L)
        // Arguments are positional, so their order must match the MetronomeUiState constructor
        // exactly.
        return MetronomeUiState(
            120, 0, MetronomeSoundType.ELECTRONIC, num, den, accents, false, true, 0, 0, 0L, 0,
            DEFAULT_AUTO_MODE, false, 0, 0L, DEFAULT_COUNT_MODE,
            BeatSubdivision.NONE, true, false, BeatSubdivision.NONE, false, false,
            DEFAULT_AUTO_MODE, 0, 0, 0, mmDefault, ssDefault, false, false,
            0L, 0L, formatHms(0L), 1, 1, countDefaultText, "120", "---", "${num}/${den}", "0", formatHms(0L),
            isTimeMode, countLabelText, countDefaultText, formatStepBeats(0), autoDefaultText
        )
    }

    // --- Helpers ---
    /** Parse stored pattern; fallback to preset accents when missing or invalid. */
    private fun parseBeatPatternOrDefault(raw: String?, num: Int, den: Int): List<BeatAccent> {
        // A non-positive numerator is treated as one beat.
        if (num <= 0) return TimeSignatureAccentPreset.defaultAccents(1, den)
        val parsed = raw
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.mapNotNull { token -> runCatching { BeatAccent.valueOf(token) }.getOrNull() }

        return if (parsed == null || parsed.size != num) {
            TimeSignatureAccentPreset.defaultAccents(num, den)
        } else {
            parsed
        }
    }

    /**
     * Default beat grid for a numerator.
     * - 4: DEFAULT_ACCENTS_4_4
     * - others: single downbeat STRONG, others WEAK
     */
    private fun defaultAccentsFor(num: Int): List<BeatAccent> = when {
        // For num 3 the else branch gives STRONG, WEAK, WEAK.
        num == 4 -> DEFAULT_ACCENTS_4_4
        else -> List(num) { i -> if (i == 0) BeatAccent.STRONG else BeatAccent.WEAK }
    }

    /**
     * For 4 this gives "STRONG,WEAK,SECONDARY,WEAK".
     */
    private fun defaultPatternFor(num: Int): String = defaultAccentsFor(num).joinToString(",") { it.name }

    private fun formatStepBeats(step: Int): String {
        // For example, 5 gives "速度 +5", -3 gives "速度 -3", 0 gives "速度 +0" and 150 is clamped to
        // "速度 +100".
        val v = step.coerceIn(-100, 100)
        val sign = if (v >= 0) "+" else ""
        return "速度 ${sign}${v}"
    }

    /**
     * 时间模式阶梯：毫秒 ↔ 分、秒（00～59）。
     */
    private fun splitMmSs(ms: Long): Pair<Int, Int> {
        // Input is clamped to 59:59, so 125000 gives (2, 5) and 4000000 gives (59, 59).
        val totalSec = (ms.coerceIn(0L, 3599000L) / 1000L).toInt()
        val m = (totalSec / 60).coerceIn(0, 59)
        val s = (totalSec % 60).coerceIn(0, 59)
        return m to s
    }

    private fun mmSsToMs(minute: Int, second: Int): Long {
        val m = minute.coerceIn(0, 59)
        val s = second.coerceIn(0, 59)
        // The inverse of splitMmSs: (2, 5) gives 125000.
        val sec = (m * 60 + s).coerceIn(0, 3599)
        return sec * 1000L
    }

    /** 统计列时间为 hh:mm:ss。 */
    private fun formatHms(ms: Long): String {
        val totalMs = MetronomeCountLimits.clampTimeMs(ms)
        val totalSec = totalMs / 1000L
        val s = totalSec % 60L
        val m = (totalSec / 60L) % 60L
        val h = totalSec / 3600L
        // Locale.US keeps ASCII digits; for example, 3725000 ms gives "01:02:05".
        return String.format(java.util.Locale.US, "%02d:%02d:%02d", h, m, s)
    }

    private fun formatDuration(ms: Long): String {
        // Seconds are truncated: 65000 gives "1min5s", 5000 gives "5s", and zero or negative input
        // gives "0s".
        if (ms <= 0L) return "0s"
        val totalSec = ms / 1000L
        val m = (totalSec / 60L)
        val s = totalSec % 60L
        return buildString {
            if (m > 0L) append("${m}min")
            append("${s}s")
        }
    }

    private fun formatTapBpmText(tapBpm: Int?): String = when {
        // A null or non-positive value shows "---"; 72 shows "072".
        tapBpm == null || tapBpm <= 0 -> "---"
        else -> String.format(java.util.Locale.US, "%03d", tapBpm.coerceIn(0, 999))
    }

    private fun formatMmSs(ms: Long): String {
        // For example, 65000 gives "01:05"; values above 3599000 show "59:59".
        val totalMs = ms.coerceIn(0L, 3599000L)
        val totalSec = (totalMs / 1000L).toInt()
        val m = totalSec / 60
        val s = totalSec % 60
        return String.format(java.util.Locale.US, "%02d:%02d", m, s)
    }

    override fun onCleared() {
        // runCatching ensures a failing release still lets super.onCleared run.
        runCatching { player.release() }
        super.onCleared()
    }

}
