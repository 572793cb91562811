/*
 * Builds the metronome screen's single UI state by merging persisted settings with in-memory tap
 * tempo, dialog drafts and playback progress. Settings come from the app DataStore, where an
 * IOException is read as empty preferences, and progress comes from either the local audio-track
 * player or the shared MetronomeBgPlayback state, picked on each emission by bgPlayEnabled. The
 * local player's callback advances bar, beat and elapsed time, clamps auto-BPM changes, and on
 * stop freezes capped totals for a side-effect coroutine. At init the legacy tap-BPM key is
 * removed, and two de-duplicated projections of uiState drive tap and log side effects.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import android.os.SystemClock
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every flow here is started Eagerly in viewModelScope, so it lives exactly as long as this
 * ViewModel; storeStateFlow must stay declared above uiState because uiState takes its initial
 * value from storeStateFlow.value.
 */
class MetronomeViewModel(app: Application) : AndroidViewModel(app) {

    private val dataStore = app.getAppDataStore()
    private val appCtx = app.applicationContext

    /* ================= Tap Tempo（仅内存，不落盘） ================= */
    private val tapBpmMem = MutableStateFlow<Int?>(null)


    /* ================= 拍号细分 Dialog（仅内存） ================= */
    private val subdivDialogMem = MutableStateFlow(SubdivDialogMem())

    /* ================= Auto BPM Dialog（仅内存） ================= */
    enum class AutoMode {
        TIME,
        BARS
    }

    /**
     * Auto-BPM dialog drafts; uiState exposes them only while the dialog is visible, otherwise the
     * draft fields mirror stored settings.
     */
    private val autoDialogMem = MutableStateFlow(AutoDialogMem())

    val playlistState: StateFlow<PlaylistUiState> = playlistMem.asStateFlow()

    /**
     * Creates the user_playlist folder under internal files, with parents, on any call that finds
     * it absent.
     */
    private fun playlistDir(): File {
        val d = File(appCtx.filesDir, "user_playlist")
        if (!d.exists()) d.mkdirs()
        return d
    }


    /* ================= 本地播放内存态（非 BG_PLAY 使用） ================= */
    private val playbackLocalMem = MutableStateFlow(PlaybackMem())

    /**
     * Only the five listed fields are copied from the background state; the rest keep
     * PlaybackMem's defaults, so the stopping flag and pending count text in this copy never come
     * from the background player.
     */
    private val playbackBgMem: StateFlow<PlaybackMem> =
        MetronomeBgPlayback.state
            .map { s ->
                PlaybackMem(
                    isPlaying = s.isPlaying,
                    startRealtimeMs = s.startRealtimeMs,
                    elapsedMs = s.elapsedMs,
                    bar1Based = s.bar1Based,
                    beat1Based = s.beat1Based
                )
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, PlaybackMem())

    /**
     * Lazy, so the audio player is built on first use; it gets the application context, which
     * outlives any activity.
     */
    private val player: MetronomeAudioTrackPlayer by lazy {
        MetronomeAudioTrackPlayer(getApplication<Application>().applicationContext)
    }

    private val playerCallback = object : MetronomePlayerCallback {
        // Beats arriving after playback is marked stopped are dropped. Elapsed time never goes
        // backwards: with start 10_000, now 12_500 and stored 2_400, the new value is max(2_400,
        // 2_500) = 2_500.
        override fun onMainBeat(barIndex1Based: Int, beatInBar1Based: Int, elapsedMs: Long) {
            val now = SystemClock.elapsedRealtime()
            playbackLocalMem.update { m ->
                if (!m.isPlaying) return@update m
                val localElapsed =
                    if (m.startRealtimeMs > 0L) (now - m.startRealtimeMs).coerceAtLeast(0L)
                    else 0L
                m.copy(
                    elapsedMs = maxOf(m.elapsedMs, localElapsed),
                    bar1Based = barIndex1Based.coerceAtLeast(1),
                    beat1Based = beatInBar1Based.coerceAtLeast(1)
                )
            }
        }

        override fun onAutoBpmApplied(newBpm: Int) {
            // Out-of-range values are pinned to the limit before storing, e.g. 450 becomes 400 and
            // 5 becomes 10.
            val clamped = newBpm.coerceIn(10, 400)
            setBpmInternal(clamped)
        }

        override fun onStopped(reason: StopReason) {
            // One snapshot feeds both the frozen time and the bar count, so they describe the same
            // moment even if a beat callback updates the state meanwhile.
            val s0 = playbackLocalMem.value

            // 先停本地 ticker
            stopLocalElapsedTicker()

            // 用同一份 s0 计算 frozen 值
            val nowRt = SystemClock.elapsedRealtime()
            // With start 5_000, now 65_000 and stored 59_800, the frozen value is 60_000; with no
            // start time the stored value is used as is.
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
                    cap = 3_599_999_000L
                )

            // Only completed bars count: stopping during bar 5 adds 4, and bar 1 (or anything
            // lower) adds 0, before the saturating add caps the total at 999_999.
            val localDeltaCount = (s0.bar1Based - 1).coerceAtLeast(0)
            val finalWriteTotalBars =
                MetronomeCountLimits.satAddInt(
                    base = s0.baseCountBars,
                    delta = localDeltaCount,
                    cap = 999_999
                )

            // Logged before the side effect runs, so the recorded totals match exactly what is
            // passed on.
            AppLog.w(
                "MetronomeVM",
                "Local playback stopped callback received",
                kv = mapOf(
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
                )
            )

            // The totals are computed before launching, so later state changes can't alter them;
            // the coroutine is cancelled with viewModelScope if the ViewModel is cleared first.
            viewModelScope.launch {
                onStoppedSideEffect(reason, finalWriteTotalTimeMs, finalWriteTotalBars, this@MetronomeViewModel)
            }
        }
    }

    /* ================= Store State ================= */

    // 旧 tapBpm 持久化键
    private val LEGACY_TAP_BPM_KEY = intPreferencesKey("metronome_tap_bpm")

    /**
     * Non-IO errors are rethrown; until the first read finishes, subscribers see
     * buildInitialStoreState().
     */
    private val storeStateFlow: StateFlow<MetronomeUiState> =
        dataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { prefs -> buildStoreState(prefs) }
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
            // The typed combine overloads stop at five flows, so the five in-memory sources are
            // packed into UiMerge5 first and then combined with the background state.
            val tap = merge.tap
            val subdivDlg = merge.subdivDlg
            val autoDlg = merge.autoDlg
            val localPlay = merge.localPlay

            // Chosen per emission, so toggling bgPlayEnabled switches the displayed progress at
            // once without restarting either source.
            val play = if (storeState.bgPlayEnabled) playMem else localPlay

            // A null tap tempo is shown as 0 in tapBpm, with its text produced by
            // formatTapBpmText.
            val tapText = formatTapBpmText(tap)

            // Everything not overridden here comes unchanged from the stored state; while
            // stopping, a pending count text, when present, replaces the computed count display.
            storeState.copy(
                // tap tempo（仅内存）
                tapBpm = tap ?: 0,
                tapBpmText = tapText,

                // overlays
                subdivisionDialogVisible = subdivDlg.visible,
                subdivisionDialogDraft = if (subdivDlg.visible) subdivDlg.draft else storeState.beatSubdivision,

                autoDialogVisible = autoDlg.visible,

                autoEnabledDraft = if (autoDlg.visible) autoDlg.enabled else storeState.autoEnabled,
                autoModeDraft = if (autoDlg.visible) autoDlg.mode else storeState.autoMode,

                autoStepBpmBarsDraft = if (autoDlg.visible) autoDlg.stepBars else storeState.autoStepBpmBars,
                autoStepBpmTimeDraft = if (autoDlg.visible) autoDlg.stepTime else storeState.autoStepBpmTime,

                autoEveryBarsDraft = if (autoDlg.visible) autoDlg.everyBars else storeState.autoEveryBars,

                // 关闭时用 store 派生，开启时用 draft
                autoEveryMinutesDraft = if (autoDlg.visible) autoDlg.minutes else splitMmSs(storeState.autoEveryMs).first,
                autoEverySecondsDraft = if (autoDlg.visible) autoDlg.seconds else splitMmSs(storeState.autoEveryMs).second,

                // 播放态（bgPlayEnabled 决定读 bg 还是 local）
                isPlaying = play.isPlaying,
                isPlayingStopping = play.isStopping,

                isPlayingStartTime = play.startRealtimeMs,
                playingElapsedMs = play.elapsedMs,
                playingElapsedText = formatHms(play.elapsedMs),

                playingBar1Based = play.bar1Based,
                playingBeat1Based = play.beat1Based,

                playCountDisplayText =
                    if (play.isStopping && play.pendingCountText != null) play.pendingCountText
                    else buildPlayCountDisplayText(storeState, play)
            )



        }.stateIn(viewModelScope, SharingStarted.Eagerly, storeStateFlow.value)

    /**
     * Deleting the legacy key runs on every ViewModel creation; after the first run the key is
     * already gone.
     */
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
            // distinctUntilChanged means onUiStateTapChanged runs only when the tap projection
            // changes, not on every beat that re-emits uiState.
            uiState
                .map { state -> uiStateTapOf(state) }
                .distinctUntilChanged()
                .collect { value -> onUiStateTapChanged(value) }
        }
        // The log projection is de-duplicated the same way, so onUiStateLogChanged ignores
        // emissions that leave it unchanged.
        val uiFlow = uiState
            .map { state -> uiStateLogOf(state) }
            .distinctUntilChanged()

        // Collected in its own coroutine so a slow log handler doesn't hold up the tap handler.
        viewModelScope.launch {
            uiFlow.collect { value -> onUiStateLogChanged(value) }
        }
    }
}
