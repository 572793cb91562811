/*
 * Holds the metronome screen state: settings live in the app DataStore, while tap tempo, dialog
 * drafts, playlist status and local playback progress live in MutableStateFlows. storeStateFlow
 * maps each DataStore snapshot through prefsToStoreState, and uiState merges it with those flows
 * and the background playback state. Setters write DataStore, not uiState, so a change reaches the
 * screen only once the store emits, and through the collectors started in init it also reaches the
 * playback configuration. Playback runs either in MetronomeAudioTrackPlayer, whose callbacks feed
 * playbackLocalMem, or through MetronomeBgPlayback; a stop freezes the count and passes the final
 * totals to persistPlaybackCounters.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import android.os.SystemClock
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val LOG_TAG_VM = "MetronomeVM"
private const val LOG_TAG_PLAYLIST = "MetronomePlaylist"

/** 拍号：分子（每小节节拍数），范围 1–13。 */
internal val TS_NUM_RANGE = 1..13

/** 拍号：分母（2/4/8）。 */
internal val TS_DEN_ALLOWED = setOf(2, 4, 8)


/**
 * Every store write in this class is launched in viewModelScope, so an edit still pending when the
 * view model is cleared is cancelled with the scope, along with the ticker and the init
 * collectors.
 */
class MetronomeViewModel(application: Application) : AndroidViewModel(application) {

    // App-wide preferences store; every setting on the screen is read from it through
    // storeStateFlow, and every setter below writes to it.
    internal val dataStore = application.getAppDataStore()
    private val appCtx = application.applicationContext

    /* ================= Tap Tempo（仅内存，不落盘） ================= */
    internal val tapBpmMem = MutableStateFlow<Int?>(null)


    /* ================= 拍号细分 Dialog（仅内存） ================= */
    private val subdivDialogMem = MutableStateFlow(SubdivDialogMem())

    /* ================= Auto BPM Dialog（仅内存） ================= */
    private val autoDialogMem = MutableStateFlow(AutoDialogMem())

    // Playlist screen state. Each operation sets its own busy marker first (isSaving,
    // currentPlaylistId, deletingId, applyingId or loading) and clears it in both its success and
    // failure branches.
    internal val playlistMem = MutableStateFlow(PlaylistUiState())
    val playlistState: StateFlow<PlaylistUiState> = playlistMem.asStateFlow()

    // Returns user_playlist under filesDir and creates it, with any missing parents, when it is
    // absent; importPlaylist writes new files here.
    internal fun playlistDir(): File {
        val d = File(appCtx.filesDir, "user_playlist")
        if (!d.exists()) d.mkdirs()
        return d
    }


    /* ================= 本地播放内存态（非 BG_PLAY 使用） ================= */
    internal val playbackLocalMem = MutableStateFlow(PlaybackMem())

    // Background playback state, reshaped into PlaybackMem so uiState, togglePlayback and
    // stopPlayback can treat both paths alike. Eagerly starts collecting at once, so .value stays
    // current even when no screen is collecting uiState.
    private val playbackBgMem: StateFlow<PlaybackMem> =
        MetronomeBgPlayback.state
            .map { s ->
                PlaybackMem(
                    isPlaying = s.isPlaying,
                    isStopping = s.isStopping,
                    startRealtimeMs = s.startRealtimeMs,
                    elapsedMs = s.elapsedMs,
                    bar1Based = s.bar1Based,
                    beat1Based = s.beat1Based,
                    pendingCountText = s.pendingCountText,
                    baseCountTimeMs = s.sessionBaseCountTimeMs,
                    baseCountBars = s.sessionBaseCountBars
                )
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, PlaybackMem())

    // Built on first access. onCleared also touches it, so a view model that never played still
    // creates a player there only to release it.
    internal val player: MetronomeAudioTrackPlayer by lazy {
        MetronomeAudioTrackPlayer(getApplication<Application>().applicationContext)
    }

    // Bridge from MetronomeAudioTrackPlayer to this view model: beats advance playbackLocalMem,
    // auto-tempo steps persist a new BPM, and a stop computes and persists the session totals.
    private val playerCallback = object : MetronomePlayerCallback {
        override fun onMainBeat(barIndex1Based: Int, beatInBar1Based: Int, elapsedMs: Long) {
            val now = SystemClock.elapsedRealtime()
            // Beats that arrive after stopLocalPlaybackInternal has cleared isPlaying are dropped,
            // so the frozen position and the pending count text are not overwritten.
            playbackLocalMem.update { m ->
                if (!m.isPlaying) return@update m
                val localElapsed =
                    if (m.startRealtimeMs > 0L) (now - m.startRealtimeMs).coerceAtLeast(0L)
                    else 0L
                // Elapsed time only moves forward. For example, a stored 10,400 ms against 10,350
                // ms of wall time keeps 10,400, so a late callback cannot move the clock back. Bar
                // and beat are floored at 1.
                m.copy(
                    elapsedMs = maxOf(m.elapsedMs, localElapsed),
                    bar1Based = barIndex1Based.coerceAtLeast(1),
                    beat1Based = beatInBar1Based.coerceAtLeast(1)
                )
            }
        }

        // Clamped to the same 10 to 400 range as updateBpm and changeBpmBy, then written to the
        // store; the new BPM returns through uiState and reaches the player through the config
        // collector started in init.
        override fun onAutoBpmApplied(newBpm: Int) {
            val clamped = newBpm.coerceIn(10, 400)
            setBpmInternal(clamped)
        }

        // Computes the totals the finished session adds to the stored counters and persists them.
        // It does not clear isPlaying or isStopping in playbackLocalMem itself.
        override fun onStopped(reason: StopReason) {
            val s0 = playbackLocalMem.value

            // 先停本地 ticker
            stopLocalElapsedTicker()

            // 用同一份 s0 计算 frozen 值
            val nowRt = SystemClock.elapsedRealtime()
            // If stopLocalPlaybackInternal already froze elapsedMs, the max keeps that value
            // unless wall time has since passed it. For example, with start at realtime 1,000, now
            // at 62,200 and stored 61,000, the result is 61,200.
            val frozenElapsedMs =
                if (s0.startRealtimeMs > 0L) {
                    maxOf(s0.elapsedMs, (nowRt - s0.startRealtimeMs).coerceAtLeast(0L))
                } else {
                    s0.elapsedMs
                }

            // 只读 uiState 用于 log 的 countMode
            val uiSnapshotForLog = uiState.value

            // 先算出最终写入值（带上限的饱和加法）
            val finalWriteTotalTimeMs =
                MetronomeCountLimits.satAddLong(
                    base = s0.baseCountTimeMs,
                    delta = frozenElapsedMs,
                    max = 3_599_999_000L
                )

            // Only completed bars count: bar1Based 1 adds 0 and bar 5 adds 4, so with
            // baseCountBars 10 the stored total becomes 14, capped at 999,999. The time total is
            // built the same way, for example base 59,000 ms plus 30,500 ms gives 89,500.
            val localDeltaCount = (s0.bar1Based - 1).coerceAtLeast(0)
            val finalWriteTotalBars =
                MetronomeCountLimits.satAddInt(
                    base = s0.baseCountBars,
                    delta = localDeltaCount,
                    max = 999_999
                )

            // The count mode is logged only as context; both the time total and the bar total are
            // persisted whichever mode is active.
            AppLog.w("MetronomeVM", AppLog.Opts(extras = mapOf(
                    "event" to "player_onStopped",
                    "reason" to reason.name,
                    "frozenElapsedMs" to frozenElapsedMs,
                    "bar1Based" to s0.bar1Based,
                    "beat1Based" to s0.beat1Based,
                    "baseCountTimeMs" to s0.baseCountTimeMs,
                    "baseCountBars" to s0.baseCountBars,
                    "writeTotalTimeMs" to finalWriteTotalTimeMs,
                    "writeTotalBars" to finalWriteTotalBars,
                    "countMode" to uiSnapshotForLog.countMode.name
                ))) { "Local playback stopped callback received" }

            // The write is launched, so this callback returns before persistPlaybackCounters
            // finishes; that function gets the stop reason and both capped totals.
            viewModelScope.launch {
                persistPlaybackCounters(this@MetronomeViewModel, reason, finalWriteTotalTimeMs, finalWriteTotalBars)
            }
        }
    }

    /* ================= Store State ================= */

    // 旧 tapBpm 持久化键
    internal val LEGACY_TAP_BPM_KEY = intPreferencesKey("metronome_tap_bpm")

    // Holds the settings part of the state. An IOException while reading swaps in empty
    // preferences, so prefsToStoreState yields its defaults; any other exception propagates. The
    // initial value comes from the blocking read in buildInitialStoreState.
    private val storeStateFlow: StateFlow<MetronomeUiState> =
        dataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { prefs -> prefsToStoreState(prefs) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, buildInitialStoreState())

    /* ================= UI State（Store + TapMem + DialogMem + LocalPlaybackMem） ================= */
    val uiState: StateFlow<MetronomeUiState> =
        combine(
            combine(
                storeStateFlow,
                tapBpmMem,
                subdivDialogMem,
                autoDialogMem,
                playbackLocalMem
            ) { storeState, tap, subdivDlg, autoDlg, localPlay ->
                UiMerge5(
                    storeState = storeState,
                    tap = tap,
                    subdivDlg = subdivDlg,
                    autoDlg = autoDlg,
                    localPlay = localPlay
                )
            },
            playbackBgMem
        ) { merge, playMem ->

            val storeState = merge.storeState
            // kotlinx.coroutines provides typed combine overloads for at most five flows, so the
            // first five are packed into UiMerge5 and playbackBgMem joins as the sixth flow here.
            val tap = merge.tap
            val subdivDlg = merge.subdivDlg
            val autoDlg = merge.autoDlg
            val localPlay = merge.localPlay

            // Only one progress source is shown. With bgPlayEnabled true, playbackLocalMem is
            // ignored even if a local session is still stopping, and the reverse holds when it is
            // false.
            val play = if (storeState.bgPlayEnabled) playMem else localPlay

            val tapText = formatTapBpmText(tap)

            // Draft fields show dialog values only while a dialog is open; when it is closed they
            // mirror the stored settings, so reopening starts from what is saved. While stopping,
            // the count text prefers pendingCountText, so the frozen total stays on screen until
            // the stop settles.
            storeState.copy(
                // tap tempo（仅内存）
                tapBpm = tap ?: 0,
                tapBpmText = tapText,

                // overlays
                showSubdivDialog = subdivDlg.visible,
                subdivDraft = if (subdivDlg.visible) subdivDlg.draft else storeState.beatSubdivision,

                showAutoDialog = autoDlg.visible,

                autoDraftEnabled = if (autoDlg.visible) autoDlg.enabled else storeState.autoEnabled,
                autoDraftMode = if (autoDlg.visible) autoDlg.mode else storeState.autoMode,

                autoDraftStepBpmBars = if (autoDlg.visible) autoDlg.stepBars else storeState.autoStepBpmBars,
                autoDraftStepBpmTime = if (autoDlg.visible) autoDlg.stepTime else storeState.autoStepBpmTime,

                autoDraftEveryBars = if (autoDlg.visible) autoDlg.everyBars else storeState.autoEveryBars,

                // 关闭时用 store 派生，开启时用 draft
                autoDraftMinutes = if (autoDlg.visible) autoDlg.minutes else splitMmSs(storeState.autoEveryMs).first,
                autoDraftSeconds = if (autoDlg.visible) autoDlg.seconds else splitMmSs(storeState.autoEveryMs).second,

                // 播放态（bgPlayEnabled 决定读 bg 还是 local）
                isPlaying = play.isPlaying,
                isStopping = play.isStopping,

                playStartRealtimeMs = play.startRealtimeMs,
                playElapsedMs = play.elapsedMs,
                playElapsedText = formatHms(play.elapsedMs),

                playBar1Based = play.bar1Based,
                playBeat1Based = play.beat1Based,

                playCountDisplayText =
                    if (play.isStopping && play.pendingCountText != null) play.pendingCountText
                    else buildPlayCountDisplayText(storeState, play)
            )



        }.stateIn(viewModelScope, SharingStarted.Eagerly, storeStateFlow.value)

    // Startup work: remove the legacy tap-BPM key, then start two collectors that each react only
    // when their derived value changes.
    init {
        viewModelScope.launch {
            dataStore.edit { prefs ->
                prefs.remove(LEGACY_TAP_BPM_KEY)
            }
        }


        // =========================
        // uiState -> side effects
        // =========================

        viewModelScope.launch {
            // Only a change of numerator or denominator reaches TapTempoPairCollector; BPM, accent
            // or playback updates to uiState do not.
            uiState
                .map { state -> state.timeSigNum to state.timeSigDen }
                .distinctUntilChanged()
                .collect(TapTempoPairCollector(this@MetronomeViewModel))
        }
        // toPlaybackConfig zeroes the count targets and leaves out all playback progress fields.
        // Count-target edits and playback ticks therefore produce equal configs and are filtered
        // out here, while BPM, accent, sound, subdivision, auto and count-mode changes pass
        // through.
        val uiFlow = uiState
            .map { state -> state.toPlaybackConfig() }
            .distinctUntilChanged()

        viewModelScope.launch {
            uiFlow.collect(MetronomeConfigCollector(this@MetronomeViewModel))
        }
    }

    // The local elapsed-time poller. At most one job is kept, because startLocalElapsedTicker
    // cancels the previous one before launching.
    private var localElapsedTickerJob: Job? = null
    // Tap calculator used by tap, resetTap and resetAllToDefaults. It is a var, so code that
    // receives this view model can swap in a new instance.
    internal var tapper = TapTempoCalculator(TimeSignature(4, 4))  // 初始4/4
    // Every 200 ms this raises elapsedMs to the wall time since startRealtimeMs, so the clock
    // advances between beats. It also exits by itself once isPlaying is false, not only when
    // cancelled.
    private fun startLocalElapsedTicker() {
        localElapsedTickerJob?.cancel()
        localElapsedTickerJob = viewModelScope.launch {
            while (true) {
                val mem = playbackLocalMem.value
                // The check reads a fresh value on each pass, so any path that clears isPlaying
                // ends the loop at the next wake-up.
                if (!mem.isPlaying) return@launch

                val now = SystemClock.elapsedRealtime()
                // A start time of 0 means no session start is recorded; it yields 0, which never
                // passes the forward-only check below.
                val basedElapsedMs = if (mem.startRealtimeMs > 0L) (now - mem.startRealtimeMs).coerceAtLeast(0L) else 0L
                // 取单调递增的 elapsedMs。
                playbackLocalMem.update { current ->
                    if (!current.isPlaying || basedElapsedMs <= current.elapsedMs) current
                    else current.copy(elapsedMs = basedElapsedMs)
                }

                // The 200 ms delay sets how often the hh:mm:ss text can advance; a much longer
                // delay would make the seconds display visibly lag.
                delay(200L)
            }
        }
    }

    // Both stop paths call this so elapsedMs stops advancing once a session is stopping; the final
    // value is then fixed by the frozen calculation instead.
    private fun stopLocalElapsedTicker() {
        localElapsedTickerJob?.cancel()
        localElapsedTickerJob = null
    }
    // Turns one Preferences snapshot into the settings part of MetronomeUiState; edit blocks also
    // call it to read the latest stored values. Missing values get defaults, numbers are clamped,
    // and enum names are validated, so bad stored data gives usable state instead of a crash.
    internal fun prefsToStoreState(pref: Preferences): MetronomeUiState {
        val tsNum = pref[PrefKeys.METRONOME_TS_NUM] ?: 4
        val tsDen = pref[PrefKeys.METRONOME_TS_DEN] ?: 4
        // For example, a stored 16/3 becomes 13/4 before the accent pattern is parsed against it.
        val (safeNum, safeDen) = sanitizeTimeSignature(tsNum, tsDen)
        val bpm = (pref[PrefKeys.METRONOME_BPM] ?: 120).coerceIn(10, 400)
        val soundId = MetronomeSoundType.fromPref(pref[PrefKeys.METRONOME_SOUND_TYPE])
        // The pattern is parsed against the sanitized numerator. A stored pattern whose length no
        // longer fits, for example after a numerator change, is replaced by the preset accents.
        val beatPattern = parseBeatPatternOrDefault(pref[PrefKeys.METRONOME_BEAT_PATTERN], safeNum, safeDen)
        val vibrate = pref[PrefKeys.METRONOME_ACCENT_VIBRATE_ENABLED] ?: false
        val bgPlay = pref[PrefKeys.METRONOME_BG_PLAY_ENABLED] ?: true

        // An unknown or blank stored name falls back to DEFAULT_AUTO_MODE, which is TIME, instead
        // of letting valueOf throw.
        val autoMode = runCatching {
            val autoModeStr = pref[PrefKeys.METRONOME_AUTO_MODE]
            if (autoModeStr.isNullOrBlank()) DEFAULT_AUTO_MODE else AutoMode.valueOf(autoModeStr)
        }.getOrDefault(DEFAULT_AUTO_MODE)

        val autoOn = pref[PrefKeys.METRONOME_AUTO_ENABLED] ?: false
        // Steps are clamped to -100 to 100 BPM and bars to 0 to 999, the same ranges
        // updateAutoRhythm applies before writing.
        val stepBars = (pref[PrefKeys.METRONOME_AUTO_STEP_BPM_BARS] ?: 0).coerceIn(-100, 100)
        val stepTime = (pref[PrefKeys.METRONOME_AUTO_STEP_BPM_TIME] ?: 0).coerceIn(-100, 100)
        // The upper limit of 3,599,000 ms is 59:59, the most the minute and second pickers can
        // express.
        val everyMs = (pref[PrefKeys.METRONOME_AUTO_EVERY_MS] ?: 0L).coerceIn(0L, 59L * 60 * 1000L + 59 * 1000L)
        val everyBars = (pref[PrefKeys.METRONOME_AUTO_EVERY_BARS] ?: 0).coerceIn(0, 999)

        // The summary shows only the active mode's step. For example, TIME with stepTime -5 gives
        // 速度 -5, and BARS with stepBars 3 gives 速度 +3; when auto is off, no step is shown.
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
        // For example, TIME with 90,000 ms gives 每01:30, and BARS with 8 gives 每8小节.
        val autoEveryDescText = if (!autoOn) {
            "OFF"
        } else if (autoMode == AutoMode.TIME) {
            "每${formatMmSs(everyMs)}"
        } else {
            "每${everyBars}小节"
        }

        // Both count targets are read and kept even though only the active mode's target is
        // displayed, so toggling the mode does not lose the other target.
        val countBars = pref[PrefKeys.METRONOME_COUNT_BARS] ?: 0
        val safeCountBars = MetronomeCountLimits.clampBars(countBars)
        val countTimeMs = pref[PrefKeys.METRONOME_COUNT_TIME_MS] ?: 0L
        val safeCountTimeMs = MetronomeCountLimits.clampTimeMs(countTimeMs)

        // Uses the same fallback rule as autoMode: an unknown or blank name gives
        // DEFAULT_COUNT_MODE, which is BARS.
        val countModeRaw =
            runCatching {
                val countModeStr = pref[PrefKeys.METRONOME_COUNT_MODE]
                if (countModeStr.isNullOrBlank()) DEFAULT_COUNT_MODE else CountMode.valueOf(countModeStr)
            }.getOrDefault(DEFAULT_COUNT_MODE)

        val countModeIsTime = countModeRaw == CountMode.TIME
        val countModeLabelText = if (countModeIsTime) "时长" else "计数"
        // TIME shows the time target as hh:mm:ss, for example 3,725,000 ms as 01:02:05 when
        // clampTimeMs leaves it unchanged. BARS shows the bar target as a plain number.
        val countTargetText = if (countModeIsTime) formatHms(safeCountTimeMs) else safeCountBars.toString()

        val subdiv =
            runCatching {
                val subStr = pref[PrefKeys.METRONOME_BEAT_SUBDIV]
                if (subStr.isNullOrBlank()) BeatSubdivision.NONE else BeatSubdivision.valueOf(subStr)
            }.getOrDefault(BeatSubdivision.NONE)

        // This value becomes subdivisionEnabled, so any x/8 signature disables subdivision;
        // updateBeatSubdivision and openSubdivisionDialog both check that flag.
        val restMsVisible = safeDen != 8
        val (autoEveryMin, autoEverySec) = splitMmSs(everyMs)

        val barDisplayText = "---"
        val bpmInputText = bpm.toString()
        val tsInputText = "$safeNum/$safeDen"
        val countBarsInputText = safeCountBars.toString()
        val countTimeInputText = formatHms(safeCountTimeMs)
        val timerDisplayText = formatHms(0L)

        // Arguments are passed by position in MetronomeUiState's declaration order, so reordering
        // fields of the same type there would shift values without a compile error. Here
        // restMsVisible fills subdivisionEnabled, barDisplayText fills tapBpmText, and
        // countTargetText fills both playCountDisplayText and countDisplayText. Playback and
        // dialog fields get neutral values that uiState overwrites.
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
    // Blocks the calling thread on the first DataStore read, so uiState starts with the stored
    // settings rather than defaults. Any failure is logged through the inlined AppLog gate below,
    // and defaultUiState is returned instead.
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
                if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) {
                    return@logging
                }
                val now = System.currentTimeMillis()
                // Gate state is kept per key and shared across calls, so without opts.key all
                // ERROR logs under this tag share one budget. A new key starts with burstAllow
                // tokens.
                val key = opts.key ?: "$tag:${level.name}"
                val state = AppLog.states.getOrPut(key) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                val onceKey = opts.onceKey
                if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@logging
                val everyNth = opts.everyNth
                // With everyNth set to 3, only counts 3, 6 and 9 pass. maxOf keeps zero or
                // negative settings from dividing by zero.
                if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@logging
                // With a sample of 0.25, a call survives only when the random draw is at most
                // 0.25; values outside 0 to 1 turn sampling off.
                val sample = opts.sample ?: cfg.sampling[level]
                if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                    ThreadLocalRandom.current().nextDouble() > sample
                ) {
                    return@logging
                }
                // Token bucket: once burstWindowMs has passed, the window restarts with burstAllow
                // tokens. With burstAllow 3, the fourth call in one window reads 0, puts the token
                // back and counts as suppressed.
                if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                    if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                        state.windowStart.set(now)
                        state.tokens.set(cfg.burstAllow)
                    }
                    if (state.tokens.getAndDecrement() <= 0) {
                        state.tokens.incrementAndGet()
                        state.suppressed.incrementAndGet()
                        return@logging
                    }
                }
                // A call within minIntervalMs of lastTs, or one that repeats the key's last
                // message within dedupWindowMs of lastMsgTs, is only counted as suppressed; every
                // other call is emitted.
                val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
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
            // Default 4/4 state at 120 BPM; settings that load later still reach the screen
            // through storeStateFlow.
            defaultUiState()
        }
    }

    // Snapshot of the current settings for a playlist. beatPattern uses the same comma-joined
    // names as writeBeatAccentPrefs, and enums are stored by name; sound, vibration and count
    // targets are not included.
    private fun MetronomeUiState.toPlaylistConfigSnapshot(): PlaylistConfig {
        return PlaylistConfig(
            beatPattern = beatAccents.joinToString(",") { it.name },
            bpm = bpm,
            tsNum = timeSigNum,
            tsDen = timeSigDen,
            autoEnabled = autoEnabled,
            autoMode = autoMode.name,
            autoEveryMs = autoEveryMs,
            autoEveryBars = autoEveryBars,
            autoStepBpmBars = autoStepBpmBars,
            autoStepBpmTime = autoStepBpmTime,
            beatSubdiv = beatSubdivision.name
        )
    }

    // Blank names are ignored. The playlist id is the current time in milliseconds and appears in
    // every log of this save.
    fun saveCurrentToPlaylist(name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            playlistMem.update { it.copy(isSaving = true, error = null) }
            val playlistId = System.currentTimeMillis()
            // Log emission gated by config, once-keys, every-nth, sampling, burst limit, min interval and dedup
            run log@{
                // Same gate as in buildInitialStoreState, under the tag MetronomePlaylist. The
                // three blocks in this method differ only in level, message and extras.
                val opts = AppLog.Opts(extras = mapOf("event" to "save_start", "playlistId" to playlistId.toString()))
                val level = AppLog.Level.INFO
                val cfg = AppLog.cfg
                if (!(cfg.enabled && level.pri >= cfg.minLevel.pri &&
                        cfg.toggleProvider.enabled("MetronomePlaylist", level))) return@log
                val now = System.currentTimeMillis()
                val key = opts.key ?: "MetronomePlaylist:${level.name}"
                val state = AppLog.states.getOrPut(key) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@log }
                opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@log }
                val sample = opts.sample ?: cfg.sampling[level]
                if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                    ThreadLocalRandom.current().nextDouble() > sample) return@log
                if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                    if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                        state.windowStart.set(now)
                        state.tokens.set(cfg.burstAllow)
                    }
                    if (state.tokens.getAndDecrement() <= 0) {
                        state.tokens.incrementAndGet()
                        state.suppressed.incrementAndGet()
                        return@log
                    }
                }
                val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                val message = "Saving current config to playlist"
                if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                    state.suppressed.incrementAndGet()
                } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                    AppLog.lastMsgMap[key] == message) {
                    state.suppressed.incrementAndGet()
                } else {
                    AppLog.emitWithState(level, "MetronomePlaylist", opts, now, state, key, message)
                }
            }
            // savePlaylistFile runs on Dispatchers.IO, and any exception it throws, from JSON or
            // file writing, lands in onFailure.
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    savePlaylistFile(this@MetronomeViewModel, playlistId, trimmed)
                }
            }
            // On success the list reloads before isSaving clears, so the new item is already
            // listed when the busy flag drops.
            result.onSuccess { file ->
                run log@{
                    val opts = AppLog.Opts(extras = mapOf("event" to "save_ok", "playlistId" to playlistId.toString(),
                        "fileName" to file.name))
                    val level = AppLog.Level.INFO
                    val cfg = AppLog.cfg
                    if (!(cfg.enabled && level.pri >= cfg.minLevel.pri &&
                            cfg.toggleProvider.enabled("MetronomePlaylist", level))) return@log
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "MetronomePlaylist:${level.name}"
                    val state = AppLog.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@log }
                    opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@log }
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample) return@log
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@log
                        }
                    }
                    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    val message = "Playlist saved"
                    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                        AppLog.lastMsgMap[key] == message) {
                        state.suppressed.incrementAndGet()
                    } else {
                        AppLog.emitWithState(level, "MetronomePlaylist", opts, now, state, key, message)
                    }
                }
                loadPlaylists()
                playlistMem.update { it.copy(isSaving = false, error = null) }
            }.onFailure { e ->
                playlistMem.update { it.copy(isSaving = false, error = "保存失败") }
                run log@{
                    val opts = AppLog.Opts(throwable = e,
                        extras = mapOf("event" to "save_failed", "playlistId" to playlistId.toString()))
                    val level = AppLog.Level.ERROR
                    val cfg = AppLog.cfg
                    if (!(cfg.enabled && level.pri >= cfg.minLevel.pri &&
                            cfg.toggleProvider.enabled("MetronomePlaylist", level))) return@log
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "MetronomePlaylist:${level.name}"
                    val state = AppLog.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@log }
                    opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@log }
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample) return@log
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@log
                        }
                    }
                    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    val message = "Failed to save playlist"
                    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                        AppLog.lastMsgMap[key] == message) {
                        state.suppressed.incrementAndGet()
                    } else {
                        AppLog.emitWithState(level, "MetronomePlaylist", opts, now, state, key, message)
                    }
                }
            }
        }
    }


    // currentPlaylistId marks the rename while the three-argument renamePlaylist runs on IO. That
    // call has one more argument than this member, so it resolves to the helper and not to a
    // recursive call.
    fun renamePlaylist(id: String, newName: String) {
        val name = newName.trim()
        if (name.isEmpty()) return
        viewModelScope.launch {
            playlistMem.update { it.copy(currentPlaylistId = id, error = null) }
            logPlaylist(
                AppLog.Level.INFO, "Renaming playlist",
                AppLog.Opts(extras = mapOf("event" to "rename_start", "playlistId" to id))
            )
            runCatching {
                withContext(Dispatchers.IO) { renamePlaylist(this@MetronomeViewModel, id, name) }
            }.onSuccess {
                logPlaylist(
                    AppLog.Level.INFO, "Playlist renamed",
                    AppLog.Opts(extras = mapOf("event" to "rename_ok", "playlistId" to id))
                )
                // The list reloads before currentPlaylistId clears, which matches the order used
                // by save and delete.
                loadPlaylists()
                playlistMem.update { it.copy(currentPlaylistId = null, error = null) }
            }.onFailure { e ->
                playlistMem.update { it.copy(currentPlaylistId = null, error = "重命名失败") }
                logPlaylist(
                    AppLog.Level.ERROR, "Failed to rename playlist",
                    AppLog.Opts(
                        extras = mapOf("event" to "rename_failed", "playlistId" to id),
                        throwable = e
                    )
                )
            }
        }
    }

    /** 按 AppLog 的配置（开关、级别、once、everyNth、采样、突发、最小间隔、去重）决定是否输出一条 MetronomePlaylist 日志。 */
    private fun logPlaylist(level: AppLog.Level, message: String, opts: AppLog.Opts) {
        val log = AppLog
        val cfg = log.cfg
        if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
            !cfg.toggleProvider.enabled("MetronomePlaylist", level)
        ) return
        val now = System.currentTimeMillis()
        val key = opts.key ?: "MetronomePlaylist:${level.name}"
        val state = log.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        // let is inline, so this return leaves logPlaylist itself and not just the lambda; the
        // same holds on the next line.
        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return }
        val sample = opts.sample ?: cfg.sampling[level]
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) return
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            if (message == log.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                log.emitWithState(level, "MetronomePlaylist", opts, now, state, key, message)
            }
        } else {
            log.emitWithState(level, "MetronomePlaylist", opts, now, state, key, message)
        }
    }

    /**
     * Shared advanced options for auto mode.
     */
    private val _autoModeAdvancedOptions = MutableStateFlow(DEFAULT_AUTO_MODE)
    // Held in memory only. Nothing here writes it to DataStore, so it starts again at
    // DEFAULT_AUTO_MODE with each new view model.
    val autoModeAdvancedOptions: StateFlow<AutoMode> = _autoModeAdvancedOptions.asStateFlow()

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
            playlistMem.update { it.copy(deletingId = id, error = null) }
            AppLog.w("MetronomePlaylist", AppLog.Opts(extras = mapOf("event" to "delete_start", "playlistId" to id))) { "Deleting playlist" }
            runCatching {
                withContext(Dispatchers.IO) {
                    // Only a thrown exception reaches onFailure; whatever DeletePlaylistItem
                    // returns takes the success path and is only logged as deleted.
                    DeletePlaylistItem(this@MetronomeViewModel, id).invoke()
                }
            }.onSuccess { deleted ->
                AppLog.w("MetronomePlaylist", AppLog.Opts(extras = mapOf("event" to "delete_ok", "playlistId" to id, "deleted" to deleted))) { "Playlist deleted" }
                // The selection is cleared before loadPlaylists runs, so selectedConfig does not
                // outlive the removed playlist.
                playlistMem.update { current ->
                    val newSelectedId = if (current.selectedId == id) null else current.selectedId
                    val newSelectedConfig = if (current.selectedId == id) null else current.selectedConfig
                    current.copy(
                        selectedId = newSelectedId,
                        selectedConfig = newSelectedConfig,
                    )
                }
                loadPlaylists()
                playlistMem.update { it.copy(deletingId = null, error = null) }
            }.onFailure { e ->
                playlistMem.update {
                    it.copy(deletingId = null, error = "删除失败")
                }
                AppLog.e("MetronomePlaylist", AppLog.Opts(extras = mapOf("event" to "delete_failed", "playlistId" to id), throwable = e)) { "Failed to delete playlist" }
            }
        }
    }

    // Picks the progress source by bgPlayEnabled, the same rule uiState uses, so the decision
    // matches the state on screen.
    fun togglePlayback() {
        val curUi = uiState.value
        val curMem = if (curUi.bgPlayEnabled) playbackBgMem.value else playbackLocalMem.value
        // Must not re-start during stopping/finalizing
        if (curMem.isStopping) {
            AppLog.w("MetronomeVM", AppLog.Opts(
                        extras = mapOf(
                            "event" to "togglePlayback_ignored",
                            "bgPlayEnabled" to curUi.bgPlayEnabled,
                            "reason" to "isStopping"
                        )
                    )) { "Toggle ignored because stopping" }
            return
        }

        AppLog.i("MetronomeVM", AppLog.Opts(
                    extras = mapOf(
                        "event" to "togglePlayback",
                        "bgPlayEnabled" to curUi.bgPlayEnabled,
                        "mem_isPlaying" to curMem.isPlaying,
                        "action" to (if (curMem.isPlaying) "stop" else "start")
                    )
                )) { "Toggle playback" }


        if (curMem.isPlaying) stopPlayback("togglePlayback") else startPlayback(source = "togglePlayback")
    }

    // forceLocal runs the in-process player even when background playback is enabled. The config
    // is a snapshot of uiState at call time, so later setting changes arrive only through the
    // config collector.
    fun startPlayback(forceLocal: Boolean = false, source: String = "unknown") {
        val curUi = uiState.value
        val cfg = curUi.toPlaybackConfig()
        val useBg = curUi.bgPlayEnabled && !forceLocal
        AppLog.i("MetronomeVM", AppLog.Opts(
                    extras = mapOf(
                        "event" to "startPlayback",
                        "source" to source,
                        "bgPlayEnabled" to curUi.bgPlayEnabled,
                        "forceLocal" to forceLocal,
                        "useBg" to useBg,
                        "bpm" to cfg.bpm,
                        "ts" to "${cfg.timeSigNum}/${cfg.timeSigDen}",
                        "autoEnabled" to cfg.autoEnabled,
                        "autoMode" to cfg.autoMode.name,
                        "subdiv" to cfg.subdivision.name,
                        "subdivEnabled" to cfg.subdivisionEnabled
                    )
                )) { "Start playback requested" }

        if (useBg) {
            // Avoid double playback when switching from local -> background.
            // If local is playing (or still transitioning), request local stop first.
            val localBusy = player.isPlaying ||
                    playbackLocalMem.value.isPlaying ||
                    playbackLocalMem.value.isStopping

            if (localBusy) {
                stopLocalPlaybackInternal(curUi, StopReason.USER, "switch_to_bg")
            }

            // Only the background path calls start and ensureForeground; the local branch uses
            // neither the service nor MetronomeBgPlayback.start.
            MetronomeBgPlayback.start(appCtx, cfg)
            MetronomePlaybackService.ensureForeground(appCtx)
        } else {
            // If BG is active (or stopping), request BG stop first.
            // IMPORTANT: do NOT force-reset UI/mem here; let BG emit final snapshot
            // (final TS / Count time / Bar) and then auto-clear after 10s.
            val bgBusy = MetronomeBgPlayback.isActuallyPlaying() ||
                    playbackBgMem.value.isPlaying ||
                    playbackBgMem.value.isStopping

            // The final text uses the background state's own session bases, so the frozen count
            // matches what that session has been showing.
            if (bgBusy) {
                val st = MetronomeBgPlayback.state.value
                val finalText = computeFinalCountText(
                    curUi = curUi,
                    elapsedMs = st.elapsedMs,
                    bar1Based = st.bar1Based,
                    baseTimeMs = st.sessionBaseCountTimeMs,
                    baseBars = st.sessionBaseCountBars
                )
                MetronomeBgPlayback.requestStop(finalText)
            }

            // Guard: avoid start twice (e.g. rapid double click)
            if (playbackLocalMem.value.isPlaying) {
                return
            }

            // always reset stop mem first (prevents old session bleed in ALL)
            playbackLocalMem.value =
                PlaybackMem(
                    isPlaying = true,
                    startRealtimeMs = SystemClock.elapsedRealtime(),
                    elapsedMs = 0L,
                    bar1Based = 1,

                    baseCountTimeMs = curUi.countTimeMs,
                    baseCountBars = curUi.countBars
                )
            // The mem is written before the ticker and the player start, so the first poll and the
            // first onMainBeat already see isPlaying true and the new startRealtimeMs. The bases
            // come from the stored count targets, so this session adds to the earlier totals.
            startLocalElapsedTicker()
            player.start(cfg, playerCallback)
        }
    }

    // Overload for callers without a source label; the log records the source as unknown.
    fun stopPlayback() { stopPlayback("unknown") }

    // Stops the path chosen by bgPlayEnabled, then stops whichever path is still busy, so a
    // session started before the setting changed is stopped as well.
    fun stopPlayback(source: String) {
        val curUi = uiState.value

        AppLog.w("MetronomeVM", AppLog.Opts(
                    extras = mapOf(
                        "event" to "stopPlayback",
                        "source" to source,
                        "bgPlayEnabled" to curUi.bgPlayEnabled,
                        "player_isPlaying" to player.isPlaying,
                        "local_isPlaying" to playbackLocalMem.value.isPlaying,
                        "local_isStopping" to playbackLocalMem.value.isStopping,
                        "bg_isActuallyPlaying" to MetronomeBgPlayback.isActuallyPlaying(),
                        "bg_isPlaying" to playbackBgMem.value.isPlaying,
                        "bg_isStopping" to playbackBgMem.value.isStopping
                    )
                )) { "Stop playback requested" }

        if (curUi.bgPlayEnabled) {
            if (MetronomeBgPlayback.isActuallyPlaying() ||
                playbackBgMem.value.isPlaying ||
                playbackBgMem.value.isStopping
            ) {
                val st = MetronomeBgPlayback.state.value
                val finalText = computeFinalCountText(
                    curUi = curUi,
                    elapsedMs = st.elapsedMs,
                    bar1Based = st.bar1Based,
                    baseTimeMs = st.sessionBaseCountTimeMs,
                    baseBars = st.sessionBaseCountBars
                )

                MetronomeBgPlayback.requestStop(finalText)
            }
        } else {
            stopLocalPlaybackInternal(curUi, StopReason.USER, source)
        }

        // Failsafe: if local is still running/stopping, force stop it once.
        if (player.isPlaying || playbackLocalMem.value.isPlaying || playbackLocalMem.value.isStopping) {
            stopLocalPlaybackInternal(curUi, StopReason.USER, "fallback_stop_local")
        }

        // Also covers a background session left running from before bgPlayEnabled was turned off.
        if (MetronomeBgPlayback.isActuallyPlaying() ||
            playbackBgMem.value.isPlaying ||
            playbackBgMem.value.isStopping
        ) {
            val st = MetronomeBgPlayback.state.value
            val finalText = computeFinalCountText(
                curUi = curUi,
                elapsedMs = st.elapsedMs,
                bar1Based = st.bar1Based,
                baseTimeMs = st.sessionBaseCountTimeMs,
                baseBars = st.sessionBaseCountBars
            )
            MetronomeBgPlayback.requestStop(finalText)
        }
    }


    // Freezes the local session and asks the player to stop; the matching onStopped callback then
    // persists the totals. Calls made while already stopping, or with nothing playing, return at
    // once.
    private fun stopLocalPlaybackInternal(
        curUi: MetronomeUiState,
        reason: StopReason,
        source: String
    ) {
        val mem = playbackLocalMem.value
        if (mem.isStopping || (!mem.isPlaying && !player.isPlaying)) return

        val now = SystemClock.elapsedRealtime()
        // Same forward-only freeze as in onStopped: the larger of the polled value and the wall
        // time since start.
        val frozenElapsedMs = if (mem.startRealtimeMs > 0L) {
            maxOf(mem.elapsedMs, (now - mem.startRealtimeMs).coerceAtLeast(0L))
        } else {
            mem.elapsedMs
        }

        stopLocalElapsedTicker()

        // Computed now from the frozen values and kept as pendingCountText, so uiState shows
        // exactly this count while isStopping is true.
        val pendingFrozenCountText = computeFinalCountText(
            curUi = curUi,
            elapsedMs = frozenElapsedMs,
            bar1Based = mem.bar1Based,
            baseTimeMs = mem.baseCountTimeMs,
            baseBars = mem.baseCountBars
        )

        // Clearing isPlaying also makes onMainBeat and the poller ignore any later updates for
        // this session.
        playbackLocalMem.value = mem.copy(
            isPlaying = false,
            isStopping = true,
            elapsedMs = frozenElapsedMs,
            pendingCountText = pendingFrozenCountText
        )

        val logMsg = "Calling player.stop()"
        val logOpts = AppLog.Opts(
            null, null, null, null, null,
            mapOf(
                "event" to "local_stop_requested",
                "source" to source,
                "stopReason" to reason.name,
                "frozenElapsedMs" to frozenElapsedMs,
                "bar1Based" to mem.bar1Based,
                "beat1Based" to mem.beat1Based,
                "pendingCountText" to pendingFrozenCountText
            )
        )
        val level = AppLog.Level.WARN
        val cfg = AppLog.cfg
        // Throttled log: once-key, every-Nth, sampling, burst, min-interval and dedup checks.
        run {
            if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
                !cfg.toggleProvider.enabled("MetronomeVM", level)
            ) return@run
            val nowMs = System.currentTimeMillis()
            val key = logOpts.key ?: "MetronomeVM:${level.name}"
            val state = AppLog.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(nowMs))
            }
            val onceKey = logOpts.onceKey
            if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
            val everyNth = logOpts.everyNth
            if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@run
            val sample = logOpts.sample ?: cfg.sampling[level]
            if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                ThreadLocalRandom.current().nextDouble() > sample
            ) return@run
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                if (nowMs - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(nowMs)
                    state.tokens.set(cfg.burstAllow)
                }
                if (state.tokens.getAndDecrement() <= 0) {
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return@run
                }
            }
            val minIntervalMs = logOpts.minIntervalMs ?: cfg.defaultMinIntervalMs
            if (minIntervalMs > 0L && nowMs - state.lastTs.get() < minIntervalMs) {
                state.suppressed.incrementAndGet()
            } else if (cfg.dedupWindowMs > 0L && nowMs - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                logMsg == AppLog.lastMsgMap[key]
            ) {
                state.suppressed.incrementAndGet()
            } else {
                AppLog.emitWithState(level, "MetronomeVM", logOpts, nowMs, state, key, logMsg)
            }
        }

        // The player is stopped last, after the state write and logging, so onStopped reads the
        // frozen mem whenever it arrives.
        player.stop(reason)
    }

    // Final count text for either path. TIME shows base plus elapsed as hh:mm:ss; BARS shows base
    // plus completed bars, for example base 12 on bar 3 gives 14. The mode comes from the current
    // UI state, not from the session.
    private fun computeFinalCountText(
        curUi: MetronomeUiState,
        elapsedMs: Long,
        bar1Based: Int,
        baseTimeMs: Long,
        baseBars: Int
    ): String {
        // The time sum is capped at 3,599,999,000 ms and the bar sum at 999,999, the same caps
        // onStopped uses for the stored totals.
        return if (curUi.countMode == CountMode.TIME) {
            formatHms(MetronomeCountLimits.satAddLong(baseTimeMs, elapsedMs, 3_599_999_000L))
        } else {
            val barsPlayed = (bar1Based - 1).coerceAtLeast(0)
            MetronomeCountLimits.satAddInt(baseBars, barsPlayed, 999_999).toString()
        }
    }

    // Clamps every input, logs, then writes all six settings in one edit.
    fun updateAutoRhythm(
        enabled: Boolean,
        mode: AutoMode,
        stepBpmBars: Int,
        stepBpmTime: Int,
        everyMs: Long,
        everyBars: Int
    ) {
        // Steps are clamped to -100 to 100, the interval to 0 to 3,599,000 ms (59:59), and bars to
        // 0 to 999, matching the read clamps in prefsToStoreState.
        val safeBars = stepBpmBars.coerceIn(-100, 100)
        val safeTime = stepBpmTime.coerceIn(-100, 100)
        val safeEveryMs = everyMs.coerceIn(0L, 1000L * 60L * 60L - 1000L)
        val safeEveryBars = everyBars.coerceIn(0, 999)

        val logMsg = "Auto rhythm updated"
        val logOpts = AppLog.Opts(
            null, null, null, null, null,
            mapOf(
                "event" to "updateAutoRhythm",
                "enabled" to enabled,
                "mode" to mode.name,
                "stepBpmBars" to safeBars,
                "stepBpmTime" to safeTime,
                "everyMs" to safeEveryMs,
                "everyBars" to safeEveryBars
            )
        )
        val level = AppLog.Level.INFO
        val cfg = AppLog.cfg
        // Throttled log: once-key, every-Nth, sampling, burst, min-interval and dedup checks.
        run {
            if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
                !cfg.toggleProvider.enabled("MetronomeVM", level)
            ) return@run
            val nowMs = System.currentTimeMillis()
            val key = logOpts.key ?: "MetronomeVM:${level.name}"
            val state = AppLog.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(nowMs))
            }
            val onceKey = logOpts.onceKey
            if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
            val everyNth = logOpts.everyNth
            if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@run
            val sample = logOpts.sample ?: cfg.sampling[level]
            if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                ThreadLocalRandom.current().nextDouble() > sample
            ) return@run
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                if (nowMs - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(nowMs)
                    state.tokens.set(cfg.burstAllow)
                }
                if (state.tokens.getAndDecrement() <= 0) {
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return@run
                }
            }
            val minIntervalMs = logOpts.minIntervalMs ?: cfg.defaultMinIntervalMs
            if (minIntervalMs > 0L && nowMs - state.lastTs.get() < minIntervalMs) {
                state.suppressed.incrementAndGet()
            } else if (cfg.dedupWindowMs > 0L && nowMs - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                logMsg == AppLog.lastMsgMap[key]
            ) {
                state.suppressed.incrementAndGet()
            } else {
                AppLog.emitWithState(level, "MetronomeVM", logOpts, nowMs, state, key, logMsg)
            }
        }

        viewModelScope.launch {
            dataStore.edit { prefs ->
                writeAutoRhythmPrefs(
                    preferences = prefs,
                    enabled = enabled,
                    mode = mode,
                    barsStep = safeBars,
                    timeStep = safeTime,
                    ms = safeEveryMs,
                    bars = safeEveryBars
                )
            }
        }
    }

    // Writes without clamping; both callers, updateBpm and onAutoBpmApplied, clamp to 10 to 400
    // first.
    private fun setBpmInternal(newBpm: Int) {
        viewModelScope.launch {
            dataStore.edit { prefs ->
                writeBpm(prefs, newBpm)
            }
        }
    }

    // Flips between BARS and TIME based on the last emitted uiState. Two taps before the store
    // emits both read the same mode and write the same value.
    fun toggleCountMode() {
        val curMode = uiState.value.countMode
        val nextMode = if (curMode == CountMode.BARS) CountMode.TIME else CountMode.BARS
        viewModelScope.launch {
            dataStore.edit { prefs ->
                prefs.setCountMode(nextMode)
            }
        }
    }

    // Same flip as toggleCountMode, applied to the auto mode through setAutoMode.
    fun toggleAutoMode() {
        val cur = uiState.value.autoMode
        val next = if (cur == AutoMode.TIME) AutoMode.BARS else AutoMode.TIME
        viewModelScope.launch {
            dataStore.edit { prefs ->
                prefs.setAutoMode(next)
            }
        }
    }

    // Passed to setAutoEveryBars as given; prefsToStoreState clamps the stored value to 0 to 999
    // on read.
    fun updateAutoEveryBars(bars: Int) {
        viewModelScope.launch {
            dataStore.edit { prefs ->
                prefs.setAutoEveryBars(bars)
            }
        }
    }

    // --- 节拍细分 ---
    fun updateBeatSubdivision(type: BeatSubdivision) {
        // Ignored while subdivision is disabled, which is the case for any x/8 signature.
        if (!uiState.value.subdivisionEnabled) return
        viewModelScope.launch {
            dataStore.edit { writeBeatSubdivisionPrefs(it, type) }
        }
    }

    // Seeds the draft with the stored subdivision; until confirm, choices only change
    // subdivDialogMem.
    fun openSubdivisionDialog() {
        val s = uiState.value
        if (!s.subdivisionEnabled) return       // 禁用时不允许打开
        subdivDialogMem.value = SubdivDialogMem(true, s.beatSubdivision)
    }

    fun selectSubdivisionDraft(type: BeatSubdivision) {
        subdivDialogMem.value = subdivDialogMem.value.copy(draft = type)
    }

    fun dismissSubdivisionDialog() {
        subdivDialogMem.value = subdivDialogMem.value.copy(visible = false)
    }

    // A confirm after dismiss does nothing because visible is already false. The write still goes
    // through updateBeatSubdivision's subdivisionEnabled check.
    fun confirmSubdivisionDialog() {
        val mem = subdivDialogMem.value
        if (!mem.visible) return
        updateBeatSubdivision(mem.draft)
        dismissSubdivisionDialog()
    }

    fun openAutoRhythmDialog() {
        // 防连点：已经打开就直接返回
        if (autoDialogMem.value.visible) return
        val s = uiState.value                   // 唯一真相：已持久化设置
        // The dialog keeps minutes and seconds separately; for example, 90,000 ms opens as 1 and
        // 30.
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
    // These draft setters clamp to the same ranges updateAutoRhythm applies, so a confirmed draft
    // is saved exactly as shown.
    fun selectAutoStepBarsDraft(v: Int)       { autoDialogMem.value = autoDialogMem.value.copy(stepBars = v.coerceIn(-100, 100)) }
    fun selectAutoStepTimeDraft(v: Int) { autoDialogMem.value = autoDialogMem.value.copy(stepTime = v.coerceIn(-100, 100)) }
    fun selectAutoEveryBarsDraft(v: Int)   { autoDialogMem.value = autoDialogMem.value.copy(everyBars = v.coerceIn(0, 999)) }
    fun selectAutoMinutesDraft(v: Int)           { autoDialogMem.value = autoDialogMem.value.copy(minutes = v.coerceIn(0, 59)) }
    fun selectAutoSecondsDraft(v: Int)           { autoDialogMem.value = autoDialogMem.value.copy(seconds = v.coerceIn(0, 59)) }

    // For example, 1 minute and 30 seconds become 90,000 ms. All fields are written together,
    // including the step of the inactive mode.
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
        // Reads the current BPM inside the edit transaction rather than from uiState, so rapid
        // presses each build on the previous write. For example, 399 plus 5 stores 400, and a
        // result equal to the current BPM writes nothing.
        viewModelScope.launch {
            dataStore.edit { prefs ->
                val cur = prefsToStoreState(prefs).bpm
                val newBpm = (cur + delta).coerceIn(10, 400)
                if (newBpm != cur) writeBpm(prefs, newBpm)
            }
        }
    }

    fun plus()           = changeBpmBy(1)
    fun minus()          = changeBpmBy(-1)
    // minus(step) passes -step, so minus(-5) raises the BPM by 5.
    fun plus(step: Int)  = changeBpmBy(step)
    fun minus(step: Int) = changeBpmBy(-step)

    // Compared against uiState, which can lag the store. Input is clamped, so 0 becomes 10 and 999
    // becomes 400.
    fun updateBpm(value: Int) {
        val cur = uiState.value.bpm
        val newBpm = value.coerceIn(10, 400)
        if (newBpm == cur) return
        setBpmInternal(newBpm)
    }

    // Only a non-null quarter-note BPM replaces the shown value, so a tap that yields none keeps
    // the previous reading.
    fun tap() {
        tapper.tap().bpmQuarter?.let { tapBpmMem.value = it.coerceAtLeast(0) }
    }

    // Clears both the calculator and the displayed value; a null value renders as ---.
    fun resetTap() = tapper.reset().also { tapBpmMem.value = null }

    // Passed to setAutoEveryMs as given; prefsToStoreState clamps the stored value to 0 to
    // 3,599,000 ms on read.
    fun updateAutoEveryMs(ms: Long) {
        viewModelScope.launch { dataStore.edit { it.setAutoEveryMs(ms) } }
    }

    fun updateCountBars(bars: Int) {
        viewModelScope.launch { dataStore.edit { writeCountBarsPrefs(it, bars) } }
    }

    fun updateCountTimeMs(ms: Long) {
        viewModelScope.launch { dataStore.edit { writeCountTimeMsPrefs(it, ms) } }
    }

    // For example, (16, 3) becomes (13, 4), and an unchanged signature writes nothing. Only
    // numerator and denominator are written; the accent pattern is rebuilt on read by
    // parseBeatPatternOrDefault once its length no longer fits.
    fun updateTimeSignature(num: Int, den: Int) {
        val (n, d) = sanitizeTimeSignature(num, den)
        val prev = uiState.value
        if (prev.timeSigNum == n && prev.timeSigDen == d) return

        // 改拍号时关闭可能的细分弹窗，避免残留
        dismissSubdivisionDialog()

        AppLog.i("MetronomeVM", AppLog.Opts(extras = mapOf(
                        "event" to "updateTimeSignature",
                        "from" to "${prev.timeSigNum}/${prev.timeSigDen}",
                        "to" to "$n/$d"
                ))) { "Time signature changed (will reset beat pattern/subdiv)" }

        viewModelScope.launch {
            dataStore.edit {
                it[PrefKeys.METRONOME_TS_NUM] = n
                it[PrefKeys.METRONOME_TS_DEN] = d
            }
        }
    }

    // Checks the index against uiState and again against the stored pattern inside the edit, so an
    // index that has fallen out of range in the meantime writes nothing.
    fun updateBeatAccent(index: Int, accent: BeatAccent) {
        val old = uiState.value.beatAccents
        if (index !in old.indices) return
        viewModelScope.launch {
            dataStore.edit { prefs ->
                val latest = prefsToStoreState(prefs).beatAccents
                if (index !in latest.indices) return@edit
                val updated = latest.toMutableList().also { it[index] = accent }
                writeBeatAccentPrefs(prefs, updated)
            }
        }
    }

    // Dialogs close and tap state clears at once. The preference reset is launched and reaches
    // uiState only when the store emits.
    fun resetAllToDefaults() {
        dismissSubdivisionDialog()
        dismissAutoRhythmDialog()

        viewModelScope.launch {
            dataStore.edit { prefs -> writeDefaultPreferences(prefs) }
        }
        tapper.reset()
        tapBpmMem.value = null
    }

    // countBars and countTimeMs are always 0 here. Running totals travel in PlaybackMem's base
    // fields instead, and count-target edits do not pass the distinctUntilChanged in init.
    internal fun MetronomeUiState.toPlaybackConfig(): MetronomePlaybackConfig =
        MetronomePlaybackConfig(
            bpm = bpm,
            timeSigNum = timeSigNum,
            timeSigDen = timeSigDen,
            accents = beatAccents,
            soundType = soundType,
            subdivision = beatSubdivision,
            subdivisionEnabled = subdivisionEnabled,
            autoEnabled = autoEnabled,
            autoMode = autoMode,
            autoStepBpmBars = autoStepBpmBars,
            autoStepBpmTime = autoStepBpmTime,
            autoEveryMs = autoEveryMs,
            autoEveryBars = autoEveryBars,
            countMode = countMode,
            countBars = 0,
            countTimeMs = 0L,
        )

    // For example, TIME with base 60,000 ms and elapsed 5,000 shows 00:01:05, while BARS with base
    // 3 shows 3 on bar 1 and 4 on bar 2.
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

    // Each tap cycles STRONG, then SECONDARY, WEAK, REST, and back to STRONG.
    private fun BeatAccent.next(): BeatAccent = when (this) {
        BeatAccent.STRONG -> BeatAccent.SECONDARY
        BeatAccent.SECONDARY -> BeatAccent.WEAK
        BeatAccent.WEAK -> BeatAccent.REST
        BeatAccent.REST -> BeatAccent.STRONG
    }

    // An index outside the list returns without writing.
    fun cycleBeatAccent(index: Int) {
        val current = uiState.value.beatAccents.getOrNull(index) ?: return
        updateBeatAccent(index, current.next())
    }

    // Unsupported denominators become 4 and numerators are clamped to 1 to 13; for example, (0,
    // 16) gives (1, 4).
    private fun sanitizeTimeSignature(num: Int, den: Int): Pair<Int, Int> {
        val d = if (den in TS_DEN_ALLOWED) den else 4
        val n = num.coerceIn(TS_NUM_RANGE.first, TS_NUM_RANGE.last)
        return n to d
    }

    // Fallback for a failed initial read: 4/4 at 120 BPM, electronic sound, background playback
    // on, subdivision enabled, and auto and counts at zero. With the current defaults, the auto
    // text is 每00:00 and the count label is 计数 showing 0. Arguments follow the same positional
    // order as in prefsToStoreState.
    private fun defaultUiState(): MetronomeUiState {
        val num = 4
        val den = 4
        val accents = TimeSignatureAccentPreset.defaultAccents(num, den)
        val autoDefaultText = if (DEFAULT_AUTO_MODE == AutoMode.TIME) "每${formatMmSs(0L)}" else "每0小节"
        val isTimeMode = DEFAULT_COUNT_MODE == CountMode.TIME
        val countLabelText = if (isTimeMode) "时长" else "计数"
        val countDefaultText = if (isTimeMode) formatHms(0L) else "0"
        val (mmDefault, ssDefault) = splitMmSs(0L)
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
        // A non-positive numerator falls back to a one-beat preset.
        if (num <= 0) return TimeSignatureAccentPreset.defaultAccents(1, den)
        // Unknown tokens are dropped, so the list comes out short and the preset is used. For
        // example, STRONG,FOO,WEAK,WEAK for 4 beats parses to 3 entries and falls back.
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
        num == 4 -> DEFAULT_ACCENTS_4_4
        else -> List(num) { i -> if (i == 0) BeatAccent.STRONG else BeatAccent.WEAK }
    }

    // Comma-joined form of defaultAccentsFor; for example, 3 gives STRONG,WEAK,WEAK.
    private fun defaultPatternFor(num: Int): String = defaultAccentsFor(num).joinToString(",") { it.name }

    // For example, 0 gives 速度 +0, -7 gives 速度 -7, and 150 is clamped to 速度 +100.
    private fun formatStepBeats(step: Int): String {
        val v = step.coerceIn(-100, 100)
        val sign = if (v >= 0) "+" else ""
        return "速度 ${sign}${v}"
    }

    /**
     * 时间模式阶梯：毫秒 ↔ 分、秒（00～59）。
     */
    private fun splitMmSs(ms: Long): Pair<Int, Int> {
        // Caps at 59:59 and drops partial seconds: 90,500 ms gives (1, 30), and 4,000,000 ms gives
        // (59, 59).
        val totalSec = (ms.coerceIn(0L, 3599000L) / 1000L).toInt()
        val m = (totalSec / 60).coerceIn(0, 59)
        val s = (totalSec % 60).coerceIn(0, 59)
        return m to s
    }

    // Inverse of splitMmSs: (2, 5) gives 125,000 ms, and 60 minutes is clamped to 59.
    private fun mmSsToMs(minute: Int, second: Int): Long {
        val m = minute.coerceIn(0, 59)
        val s = second.coerceIn(0, 59)
        val sec = (m * 60 + s).coerceIn(0, 3599)
        return sec * 1000L
    }

    /** 统计列时间为 hh:mm:ss。 */
    private fun formatHms(ms: Long): String {
        // Hours are not wrapped, and %02d only sets a minimum width. For example, 3,725,000 ms
        // gives 01:02:05 when clampTimeMs leaves it unchanged.
        val totalMs = MetronomeCountLimits.clampTimeMs(ms)
        val totalSec = totalMs / 1000L
        val s = totalSec % 60L
        val m = (totalSec / 60L) % 60L
        val h = totalSec / 3600L
        return String.format(java.util.Locale.US, "%02d:%02d:%02d", h, m, s)
    }

    // For example, 125,000 ms gives 2min5s, 59,999 gives 59s, and zero or negative gives 0s.
    private fun formatDuration(ms: Long): String {
        if (ms <= 0L) return "0s"
        val totalSec = ms / 1000L
        val m = (totalSec / 60L)
        val s = totalSec % 60L
        return buildString {
            if (m > 0L) append("${m}min")
            append("${s}s")
        }
    }

    // For example, 72 gives 072. Null or non-positive shows ---, and values over 999 are clamped
    // first.
    private fun formatTapBpmText(tapBpm: Int?): String = when {
        tapBpm == null || tapBpm <= 0 -> "---"
        else -> String.format(java.util.Locale.US, "%03d", tapBpm.coerceIn(0, 999))
    }

    // Shows minutes and seconds only, capped at 59:59; for example, 90,000 ms gives 01:30.
    private fun formatMmSs(ms: Long): String {
        val totalMs = ms.coerceIn(0L, 3599000L)
        val totalSec = (totalMs / 1000L).toInt()
        val m = totalSec / 60
        val s = totalSec % 60
        return String.format(java.util.Locale.US, "%02d:%02d", m, s)
    }

    // Release failures are swallowed so super.onCleared still runs.
    override fun onCleared() {
        runCatching { player.release() }
        super.onCleared()
    }


    // Internal wrapper around the private extension, callable from outside this class within the
    // module.
    internal fun toPlaylistConfigSnapshot(state: MetronomeUiState): PlaylistConfig = state.toPlaylistConfigSnapshot()

    /** Reads the saved playlist files into [playlistState] (newest first). */
    suspend fun loadPlaylists() {
        // Sets loading and reads the files on IO; on failure it logs and shows an empty list.
        // loading is cleared either way.
        playlistMem.update { it.copy(loading = true) }
        val items = runCatching { withContext(Dispatchers.IO) { loadPlaylistItems(this@MetronomeViewModel) } }
            .onFailure { e -> AppLog.e(LOG_TAG_PLAYLIST, AppLog.Opts(extras = mapOf("event" to "load_failed"), throwable = e)) { "Failed to load playlists" } }
            .getOrDefault(emptyList())
        playlistMem.update { it.copy(loading = false, items = items) }
    }

    // Non-suspending entry point for UI callers; runs loadPlaylists in viewModelScope.
    fun refreshPlaylists() {
        viewModelScope.launch { loadPlaylists() }
    }

    /** Selects a playlist and writes its settings to the store, which drives [uiState]. */
    fun selectPlaylist(id: String) {
        // Sets the selection and applyingId first and writes the config in one edit. On failure it
        // restores the previous selection, and an unknown id changes nothing at all.
        viewModelScope.launch {
            val item = FindPlaylistItem(this@MetronomeViewModel, id).invoke() ?: return@launch
            val prev = playlistMem.value
            playlistMem.update { it.copy(selectedId = id, selectedConfig = item.config, applyingId = id, error = null) }
            runCatching { dataStore.edit { prefs -> WritePlaylistConfig(item.config).invoke(prefs) } }
                .onFailure { e ->
                    playlistMem.update { it.copy(selectedId = prev.selectedId, selectedConfig = prev.selectedConfig, error = "应用失败") }
                    AppLog.e(LOG_TAG_PLAYLIST, AppLog.Opts(extras = mapOf("event" to "apply_failed", "playlistId" to id), throwable = e)) { "Failed to apply playlist" }
                }
            // Cleared after both outcomes, so a failed apply does not leave the item marked as
            // applying.
            playlistMem.update { it.copy(applyingId = null) }
        }
    }

    /** Writes one playlist as its JSON file content to [out]. */
    suspend fun exportPlaylist(id: String, out: OutputStream) {
        // A missing id throws IllegalStateException from error(). The JSON is written with
        // two-space indentation, and use closes the writer and the stream.
        val item = FindPlaylistItem(this, id).invoke() ?: error("playlist not found: $id")
        withContext(Dispatchers.IO) { out.bufferedWriter().use { it.write(item.toJson().toString(2)) } }
    }

    /** Stores a playlist JSON read from [input] as a new playlist file and reloads the list. */
    suspend fun importPlaylist(input: InputStream): PlaylistItem? {
        // The import time is used both as the file name suffix and as CREATED_AT, overwriting any
        // value in the imported JSON.
        val createdAt = System.currentTimeMillis()
        val item = withContext(Dispatchers.IO) {
            // Malformed JSON makes the JSONObject constructor throw before any file is created,
            // and the exception leaves this method.
            val json = JSONObject(input.bufferedReader().use { it.readText() })
            json.put(PlaylistJsonKeys.CREATED_AT, createdAt)
            val f = File(playlistDir(), "playlist_$createdAt.json")
            f.writeText(json.toString(2))
            // A file that parsePlaylistFile rejects is deleted and null is returned; the list
            // still reloads.
            parsePlaylistFile(f) ?: run { f.delete(); null }
        }
        loadPlaylists()
        return item
    }

    // Persisting is delegated to persistBgPlayEnabled. uiState switches its progress source once
    // the store emits.
    fun setBgPlayEnabled(enabled: Boolean) {
        viewModelScope.launch { persistBgPlayEnabled(this@MetronomeViewModel, enabled) }
    }

    // These limits match the literals used in the clamps above, for example MIN_BPM to MAX_BPM for
    // the 10 to 400 BPM range.
    companion object {
        private const val DEFAULT_AUTO_STEP_BEATS = 0

        private const val AUTO_SPEED_MIN = -100
        private const val AUTO_SPEED_MAX = 100
        private const val AUTO_EVERY_BARS_MAX = 999
        private const val AUTO_EVERY_TIME_MAX_MS = 3_599_000L  // 59:59

        private const val MIN_BPM = 10
        private const val MAX_BPM = 400
        private const val DEFAULT_COUNT_BARS = 0
        private const val DEFAULT_COUNT_TIME_MS = 0L

        /**
         * TIME is also the fallback for unknown stored auto modes and the initial mode of the
         * dialog draft.
         */
        internal val DEFAULT_AUTO_MODE = AutoMode.TIME
        const val DEFAULT_AUTO_ENABLED = false
        /**
         * BARS is the fallback for unknown stored count modes and sets the count label in
         * defaultUiState.
         */
        internal val DEFAULT_COUNT_MODE = CountMode.BARS
        const val DEFAULT_BPM = 120
        const val DEFAULT_TS_NUM = 4
        const val DEFAULT_TS_DEN = 4
        /**
         * Beat 3 is SECONDARY, so the 4/4 default reads strong, weak, medium, weak.
         */
        private val DEFAULT_ACCENTS_4_4 = listOf(BeatAccent.STRONG, BeatAccent.WEAK, BeatAccent.SECONDARY, BeatAccent.WEAK)
        const val DEFAULT_AUTO_EVERY_MS = 0L
        const val DEFAULT_AUTO_EVERY_BARS = 0
        const val DEFAULT_AUTO_STEP_BPM_TIME = 0        // Time based auto
        const val DEFAULT_AUTO_STEP_BPM_BARS = 0
        const val DEFAULT_BG_PLAY_ENABLED = true
    }

    // Timer count mode
    enum class CountMode { BARS, TIME }

    // Stored by name, so renaming a constant makes saved values fail valueOf and fall back to
    // TIME.
    enum class AutoMode { TIME, BARS }

    // Stored by name in comma-separated lists; a renamed constant makes stored patterns fail to
    // parse and fall back to presets.
    enum class BeatAccent { STRONG, SECONDARY, WEAK, REST }

    /**
     * 自动节拍弹框 草稿 状态
     * */
    internal data class AutoDialogMem(
        val visible: Boolean = false,
        val enabled: Boolean = false,
        val mode: AutoMode = DEFAULT_AUTO_MODE,
        val stepBars: Int = 0,
        val stepTime: Int = 0,
        val everyBars: Int = 0,
        val minutes: Int = 0,
        val seconds: Int = 0
    )
    /**
     * 节拍分割：将 1 拍（以 beat 单位 1.0 表示）细分成多个点击时刻。
     * NONE：仅拍开头触发一次（每拍一次）。
     * */
    enum class BeatSubdivision {
        /**
         * Stored by name; an unknown name reads back as NONE.
         */
        NONE,
        DIV2,
        DIV3,
        DIV3_SKIP_MID,
        DIV4,
        DIV4_SKIP_MID2;

        /** Offsets within one beat in [0, 1). */
        fun offsetsInBeat(): FloatArray = when (this) {
            // Offsets are fractions of one beat. If a beat lasts 500 ms, DIV3 clicks at 0, about
            // 167 and 333 ms, and DIV4_SKIP_MID2 at 0 and 375 ms.
            NONE -> floatArrayOf(0f)
            DIV2 -> floatArrayOf(0f, 0.5f)
            DIV3 -> floatArrayOf(0f, 1f / 3f, 2f / 3f)
            DIV3_SKIP_MID -> floatArrayOf(0f, 2f / 3f)
            DIV4 -> floatArrayOf(0f, 0.25f, 0.5f, 0.75f)
            DIV4_SKIP_MID2 -> floatArrayOf(0f, 0.75f)
        }
    }

    // One flat state for the screen: persisted settings, dialog drafts, playback progress and
    // preformatted texts. prefsToStoreState and defaultUiState build it by position, so its field
    // order is part of its contract.
    data class MetronomeUiState(
        val bpm: Int,
        val tapBpm: Int,
        val soundType: MetronomeSoundType,
        val timeSigNum: Int,
        val timeSigDen: Int,
        val beatAccents: List<BeatAccent>,
        val accentVibrateEnabled: Boolean,
        val bgPlayEnabled: Boolean,
        val autoStepBpmBars: Int,
        val autoStepBpmTime: Int,
        val autoEveryMs: Long,
        val autoEveryBars: Int,
        val autoMode: AutoMode,
        val autoEnabled: Boolean,
        val countBars: Int,
        val countTimeMs: Long,
        val countMode: CountMode,
        val beatSubdivision: BeatSubdivision,
        val subdivisionEnabled: Boolean,
        val showSubdivDialog: Boolean,
        val subdivDraft: BeatSubdivision,
        val autoDraftEnabled: Boolean,
        val showAutoDialog: Boolean,
        val autoDraftMode: AutoMode,
        val autoDraftStepBpmBars: Int,
        val autoDraftStepBpmTime: Int,
        val autoDraftEveryBars: Int,
        val autoDraftMinutes: Int,
        val autoDraftSeconds: Int,
        val isPlaying: Boolean,
        val isStopping: Boolean,
        val playStartRealtimeMs: Long,
        val playElapsedMs: Long,
        val playElapsedText: String,
        val playBar1Based: Int,
        val playBeat1Based: Int,
        val playCountDisplayText: String,
        val bpmText: String,
        val tapBpmText: String,
        val timeSignatureText: String,
        val countBarsText: String,
        val countTimeText: String,
        val showDuration: Boolean,
        val countLabelText: String,
        val countDisplayText: String,
        val autoStepText: String,
        val autoEveryText: String
    )
    /** 本地播放状态（在 UiMerge5 中与 storeState 合并） */
    internal data class PlaybackMem(
        val isPlaying: Boolean = false,
        val isStopping: Boolean = false,
        val startRealtimeMs: Long = 0L,
        val elapsedMs: Long = 0L,
        val bar1Based: Int = 1,
        val beat1Based: Int = 1,
        val pendingCountText: String? = null,
        val baseCountTimeMs: Long = 0L,
        val baseCountBars: Int = 0
    )

    // error holds the last message for the user; save, rename, delete and select each clear it
    // when they start.
    data class PlaylistUiState(
        val loading: Boolean = false,
        val items: List<PlaylistItem> = emptyList(),
        val selectedId: String? = null,
        val selectedConfig: PlaylistConfig? = null,
        val applyingId: String? = null,
        val error: String? = null,
        val isSaving: Boolean = false,
        val currentPlaylistId: String? = null,
        val deletingId: String? = null
    )

    // The draft only matters while visible; otherwise uiState shows the stored subdivision.
    internal data class SubdivDialogMem(
        val visible: Boolean = false,
        val draft: BeatSubdivision = BeatSubdivision.NONE
    )

    // Carries the first five combined flows so uiState can join them with playbackBgMem.
    internal data class UiMerge5(
        val storeState: MetronomeUiState,
        val tap: Int?,
        val subdivDlg: SubdivDialogMem,
        val autoDlg: AutoDialogMem,
        val localPlay: PlaybackMem
    )

}
