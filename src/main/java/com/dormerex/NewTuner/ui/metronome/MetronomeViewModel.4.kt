/*
 * Builds the metronome's screen state from stored preferences and keeps a local playback record
 * whose elapsed time a coroutine advances while playing. prefsToStoreState turns one preferences
 * snapshot into a MetronomeUiState, clamping each number and falling back to defaults for absent
 * or unparsable values. buildInitialStoreState blocks until the first snapshot arrives and runs it
 * through that mapping; on failure it logs through AppLog's gating rules and returns
 * defaultUiState(). The ticker reads and updates playbackLocalMem, and the audio player is created
 * only on first use.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import android.os.SystemClock
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class MetronomeViewModel(application: Application) : AndroidViewModel(application) {

    enum class CountMode {
        BARS, TIME
    }

    enum class AutoMode {
        TIME, BARS
    }

    enum class BeatAccent {
        STRONG, SECONDARY, WEAK, REST
    }

    /**
     * Handle of the running ticker, kept so that starting or stopping cancels the previous loop
     * and two loops never advance the same record.
     */
    private var localElapsedTickerJob: Job? = null

    /**
     * The loop ends by itself once isPlaying turns false, so it must be started again whenever
     * playback resumes.
     */
    private fun startLocalElapsedTicker() {
        localElapsedTickerJob?.cancel()
        localElapsedTickerJob = viewModelScope.launch {
            while (true) {
                val mem = playbackLocalMem.value
                if (!mem.isPlaying) return@launch

                val now = SystemClock.elapsedRealtime()
                // Example: with startRealtimeMs 10000 and now 12500 this gives 2500 ms. A start of
                // 0 counts as unset and gives 0, and a clock reading earlier than the start is
                // clamped to 0.
                val basedElapsedMs = if (mem.startRealtimeMs > 0L) (now - mem.startRealtimeMs).coerceAtLeast(0L) else 0L
                // 取单调递增的 elapsedMs。
                playbackLocalMem.update { current ->
                    if (!current.isPlaying || basedElapsedMs <= current.elapsedMs) current
                    else current.copy(elapsedMs = basedElapsedMs)
                }

                // Elapsed time therefore moves in steps of about 200 ms and can trail the real
                // clock by up to one step.
                delay(200L)
            }
        }
    }

    private fun stopLocalElapsedTicker() {
        localElapsedTickerJob?.cancel()
        localElapsedTickerJob = null
    }

    internal val dataStore: DataStore<Preferences> = getApplication<Application>().getAppDataStore()

    private val playbackLocalMem = MutableStateFlow(PlaybackMem())

    /**
     * Each key falls back to its default when absent. Enum names go through valueOf inside
     * runCatching, so a blank or unknown name gives the default mode instead of throwing.
     */
    private fun prefsToStoreState(pref: Preferences): MetronomeUiState {
        val tsNum = pref[PrefKeys.METRONOME_TS_NUM] ?: 4
        val tsDen = pref[PrefKeys.METRONOME_TS_DEN] ?: 4
        val (safeNum, safeDen) = sanitizeTimeSignature(tsNum, tsDen)
        // Out-of-range tempos are pulled into 10..400, so a stored 500 becomes 400.
        val bpm = (pref[PrefKeys.METRONOME_BPM] ?: 120).coerceIn(10, 400)
        val soundId = MetronomeSoundType.fromPref(pref[PrefKeys.METRONOME_SOUND_TYPE])
        // The pattern is parsed against the sanitized signature, not the raw stored numbers.
        val beatPattern = parseBeatPatternOrDefault(pref[PrefKeys.METRONOME_BEAT_PATTERN], safeNum, safeDen)
        val vibrate = pref[PrefKeys.METRONOME_ACCENT_VIBRATE_ENABLED] ?: false
        val bgPlay = pref[PrefKeys.METRONOME_BG_PLAY_ENABLED] ?: true

        val autoMode = runCatching {
            val autoModeStr = pref[PrefKeys.METRONOME_AUTO_MODE]
            if (autoModeStr.isNullOrBlank()) DEFAULT_AUTO_MODE else AutoMode.valueOf(autoModeStr)
        }.getOrDefault(DEFAULT_AUTO_MODE)

        val autoOn = pref[PrefKeys.METRONOME_AUTO_ENABLED] ?: false
        val stepBars = (pref[PrefKeys.METRONOME_AUTO_STEP_BPM_BARS] ?: 0).coerceIn(-100, 100)
        val stepTime = (pref[PrefKeys.METRONOME_AUTO_STEP_BPM_TIME] ?: 0).coerceIn(-100, 100)
        // The upper bound is 59 min 59 s, which is 3,599,000 ms.
        val everyMs = (pref[PrefKeys.METRONOME_AUTO_EVERY_MS] ?: 0L).coerceIn(0L, 59L * 60 * 1000L + 59 * 1000L)
        val everyBars = (pref[PrefKeys.METRONOME_AUTO_EVERY_BARS] ?: 0).coerceIn(0, 999)

        // Picks the step of the active mode. With auto on in TIME mode and stepTime 5, the result
        // is 5. With auto off it is 0, and the summary shows the plain label instead.
        val effectiveStepBars = if (autoOn) {
            if (autoMode == AutoMode.TIME) stepTime else stepBars
        } else {
            0
        }

        val autoSummaryText = if (autoOn) {
            formatStepBeats(effectiveStepBars)
        } else {
            "自动节奏"
        }
        val autoEveryDescText = if (!autoOn) {
            "OFF"
        } else if (autoMode == AutoMode.TIME) {
            "每${formatMmSs(everyMs)}"
        } else {
            "每${everyBars}小节"
        }

        val countBars = pref[PrefKeys.METRONOME_COUNT_BARS] ?: 0
        val safeCountBars = MetronomeCountLimits.clampBars(countBars)
        val countTimeMs = pref[PrefKeys.METRONOME_COUNT_TIME_MS] ?: 0L
        val safeCountTimeMs = MetronomeCountLimits.clampTimeMs(countTimeMs)

        val countModeRaw =
            runCatching {
                val countModeStr = pref[PrefKeys.METRONOME_COUNT_MODE]
                if (countModeStr.isNullOrBlank()) DEFAULT_COUNT_MODE else CountMode.valueOf(countModeStr)
            }.getOrDefault(DEFAULT_COUNT_MODE)

        val countModeIsTime = countModeRaw == CountMode.TIME
        val countModeLabelText = if (countModeIsTime) "时长" else "计数"
        val countTargetText = if (countModeIsTime) formatHms(safeCountTimeMs) else safeCountBars.toString()

        val subdiv =
            runCatching {
                val subStr = pref[PrefKeys.METRONOME_BEAT_SUBDIV]
                if (subStr.isNullOrBlank()) BeatSubdivision.NONE else BeatSubdivision.valueOf(subStr)
            }.getOrDefault(BeatSubdivision.NONE)

        // The rest control is hidden only when the denominator is 8.
        val restMsVisible = safeDen != 8
        val (autoEveryMin, autoEverySec) = splitMmSs(everyMs)

        val barDisplayText = "---"
        val bpmInputText = bpm.toString()
        val tsInputText = "$safeNum/$safeDen"
        val countBarsInputText = safeCountBars.toString()
        val countTimeInputText = formatHms(safeCountTimeMs)
        val timerDisplayText = formatHms(0L)

        // Arguments are positional, so their order must match the constructor's parameter order
        // exactly. Several values, such as subdiv, autoOn, autoMode and countTargetText, are
        // passed at more than one position.
        return MetronomeUiState(
            bpm,
            0,
            soundId,
            safeNum,
            safeDen,
            beatPattern,
            vibrate,
            bgPlay,
            stepBars,
            stepTime,
            everyMs,
            everyBars,
            autoMode,
            autoOn,
            safeCountBars,
            safeCountTimeMs,
            countModeRaw,
            subdiv,
            restMsVisible,
            false,
            subdiv,
            autoOn,
            false,
            autoMode,
            stepBars,
            stepTime,
            everyBars,
            autoEveryMin,
            autoEverySec,
            false,
            false,
            0L,
            0L,
            timerDisplayText,
            1,
            1,
            countTargetText,
            bpmInputText,
            barDisplayText,
            tsInputText,
            countBarsInputText,
            countTimeInputText,
            countModeIsTime,
            countModeLabelText,
            countTargetText,
            autoSummaryText,
            autoEveryDescText
        )
    }

    val uiState: StateFlow<MetronomeUiState>

    companion object {
        private val DEFAULT_COUNT_MODE = CountMode.BARS
        internal val DEFAULT_AUTO_MODE = AutoMode.BARS
    }

    /**
     * Created on first access, so building the view model does not open audio resources.
     */
    internal val player: MetronomeAudioTrackPlayer by lazy { MetronomeAudioTrackPlayer(getApplication<Application>()) }

    /**
     * runBlocking holds the calling thread until DataStore emits its first snapshot. Any
     * exception, from the read or from the mapping, leads to the fallback branch.
     */
    private fun buildInitialStoreState(): MetronomeUiState {
        return runCatching {
            runBlocking {
                prefsToStoreState(dataStore.data.first())
            }
        }.getOrElse { throwable ->
            // 预读失败时按 AppLog 的开关、采样、限流与去重规则记录错误，然后回退到默认状态。
            val tag = "MetronomeVM"
            val message = "Failed to pre-read DataStore for initial Metronome state"
            val opts = AppLog.Opts(null, null, null, null, null, mapOf("event" to "buildInitialStoreState_failed"), throwable)
            val level = AppLog.Level.ERROR
            val cfg = AppLog.cfg
            run logging@{
                // Nothing is logged when logging is off, ERROR is below the minimum level, or the
                // toggle provider rejects this tag.
                if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) {
                    return@logging
                }
                val now = System.currentTimeMillis()
                // Without an explicit key, every ERROR from this tag shares one rate-limit state.
                val key = opts.key ?: "$tag:${level.name}"
                val state = AppLog.states.getOrPut(key) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                val onceKey = opts.onceKey
                if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@logging
                val everyNth = opts.everyNth
                // With everyNth 3, only calls 3, 6, 9 and so on pass. A value below 1 is treated
                // as 1.
                if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@logging
                val sample = opts.sample ?: cfg.sampling[level]
                // A sample of 0.25 lets through about a quarter of calls. Values outside 0..1
                // disable sampling.
                if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                    ThreadLocalRandom.current().nextDouble() > sample
                ) {
                    return@logging
                }
                // Token bucket: once the window has passed, the bucket is refilled to burstAllow.
                if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                    if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                        state.windowStart.set(now)
                        state.tokens.set(cfg.burstAllow)
                    }
                    // A non-positive result means the bucket was empty. The increment undoes the
                    // decrement so the count stays at 0, and the call is counted as suppressed.
                    if (state.tokens.getAndDecrement() <= 0) {
                        state.tokens.incrementAndGet()
                        state.suppressed.incrementAndGet()
                        return@logging
                    }
                }
                val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                // The minimum interval is checked against the last emit time. Otherwise a message
                // identical to the last one for this key, inside the dedup window, is also
                // suppressed.
                if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                    state.suppressed.incrementAndGet()
                } else if (cfg.dedupWindowMs > 0L &&
                    now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                    message == AppLog.lastMsgMap[key]
                ) {
                    state.suppressed.incrementAndGet()
                } else {
                    AppLog.emitWithState(level, tag, opts, now, state, key, message)
                }
            }
            // The fallback state is returned whether or not the error was logged.
            defaultUiState()
        }
    }
}
