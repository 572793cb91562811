/*
 * Holds the metronome settings and runs playback either locally through an AudioTrack-based player
 * or through MetronomeBgPlayback with a foreground service. Local progress arrives via a player
 * callback that writes into playbackLocalMem, and a 50 ms ticker refreshes elapsed time from the
 * realtime clock in between. Background progress is mapped from MetronomeBgPlayback.state into
 * playbackBgMem. uiState combines the settings with whichever memory matches bgPlayEnabled,
 * replacing countTimeMs and countBars with live or final values. togglePlayback, startPlayback and
 * stopPlayback route between the two paths, and first stop the other path when it is busy.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MetronomeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Application context handed to the player, to MetronomeBgPlayback and to the playback
     * service.
     */
    private val appCtx = getApplication<Application>().applicationContext

    // ---------- Playback engines / services ----------
    private val player: MetronomeAudioTrackPlayer by lazy { MetronomeAudioTrackPlayer(appCtx) }

    // =========================
    // AutoMode (stable / fixed)
    // =========================
    enum class AutoMode { CONTINUOUS, PAUSE_BETWEEN, PAUSE_DURING }

    companion object {
        /**
         * Default used by Auto.mode.
         */
        internal val DEFAULT_AUTO_MODE: AutoMode = AutoMode.PAUSE_BETWEEN
    }

    // =========================
    // UI State (immutable for Compose stability)
    // =========================
    data class MetronomeUiState(
        val isPlaying: Boolean = false, // keep field for compatibility; UI may use playback* separately
        val bpm: Int = 120,
        val hi: Hi = Hi(),                  // base beat emphasize (base-beat only)
        val auto: Auto = Auto(),
        val subdiv: Subdiv = Subdiv(),
        val countTimeMs: Long = 0L,         // total counting time (ms)
        val countBars: Int = 0,
        val bgPlayEnabled: Boolean = false
    )

    /**
     * Mapped into the auto fields of the playback config; stepBpm is passed as autoBpmStepPct.
     */
    data class Auto(
        val enabled: Boolean = false,
        val intervalBars: Int = 1,
        val stepBpm: Int = 1,
        val mode: AutoMode = DEFAULT_AUTO_MODE
    )

    /**
     * Stored values are clamped only by the silence start/step/end setters and again when
     * toPlaybackConfig builds the config.
     */
    data class Subdiv(
        val enabled: Boolean = false,
        val accent: Hi = Hi(),              // subdiv-only emphasize (subdiv-only)
        val division: MetronomeSubdivision = MetronomeSubdivision.NONE,

        // Auto-silent when BPM * division >= threshold (default 600)
        val silentWhenBpmMultipliedByDivisionAtLeast: Int = 600,

        // Stored output volume (0..100). Only used when NOT bypassed by threshold.
        val volumePercent: Int = 50,

        // Silence pattern: off / rand / arith seq
        val silencePattern: SubdivSilencePattern = SubdivSilencePattern.OFF,
        val silenceKeep: Int = 2,
        val silenceSkip: Int = 1,
        val silenceStart: Int = 2,
        val silenceStep: Int = 1,
        val silenceEnd: Int = 10,
    )

    /**
     * Raw user settings. Its countTimeMs and countBars are replaced by playback values only in
     * uiState, not here.
     */
    private val _state = MutableStateFlow(MetronomeUiState())
    val state = _state.asStateFlow()

    /**
     * Runs the block inside update, which retries on contention, so a concurrent change to another
     * field of the state is not overwritten.
     */
    private fun patchSubdiv(block: Subdiv.() -> Subdiv) {
        _state.update { cur -> cur.copy(subdiv = cur.subdiv.block()) }
    }

    /**
     * The same ranges toPlaybackConfig applies, e.g. setSubdivSilenceStart(0) stores 1 and
     * setSubdivSilenceStart(600) stores 500.
     */
    fun setSubdivSilenceStart(value: Int) = patchSubdiv { copy(silenceStart = value.coerceIn(1, 500)) }
    fun setSubdivSilenceStep(value: Int) = patchSubdiv { copy(silenceStep = value.coerceIn(1, 100)) }
    fun setSubdivSilenceEnd(value: Int) = patchSubdiv { copy(silenceEnd = value.coerceIn(1, 999)) }

    /**
     * Read only when a playback config is built, so a change reaches the player at the next start.
     */
    private val _streak = MutableStateFlow(MetronomeStreak(false, 0))
    val streak = _streak.asStateFlow()

    // ---------------- Playback state machine ----------------
    private data class PlaybackMem(
        val isPlaying: Boolean = false,
        val isStopping: Boolean = false,
        val startRealtimeMs: Long = 0L,

        val elapsedMs: Long = 0L,
        val bar1Based: Int = 1,

        val finalCountBars: Int = 1,
        val finalCountTimeText: String? = null,

        // Session base (local-mode does NOT add base; bg-mode uses it for values coming from service)
        val sessionBaseCountTimeMs: Long = 0L,
        val sessionBaseCountBars: Int = 0,
    )

    /**
     * Local-session memory, written by playerCallback, the elapsed ticker and startPlayback.
     */
    private val playbackLocalMem = MutableStateFlow(PlaybackMem())

    /**
     * Emits null while the background session plays, otherwise the final text or the elapsed text;
     * distinctUntilChanged keeps repeats of the same value from re-running the uiState combine.
     */
    private val bgStopSnapshot =
        MetronomeBgPlayback.state
            .map { ui -> if (ui.isPlaying) null else (ui.finalCountTimeText ?: ui.elapsedText) }
            .distinctUntilChanged()

    /**
     * While the service is running or stopping, its values map straight through. Once it reports
     * stopped, mapLatest waits 10 s before emitting the reset memory, so the previous running or
     * stopping value stays current for that time. A new service state during the wait cancels the
     * pending emission. Because of WhileSubscribed(5000), .value reads return PlaybackMem() until
     * uiState is collected.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private val playbackBgMem: StateFlow<PlaybackMem> =
        MetronomeBgPlayback.state
            .mapLatest { ui ->
                if (ui.isPlaying || ui.isStopping) {
                    // Running OR stopping: both should be treated as "bg playing" (keep last stop text)
                    PlaybackMem(
                        isPlaying = true,
                        isStopping = ui.isStopping,
                        elapsedMs = ui.elapsedMs,
                        bar1Based = ui.bar1Based,
                        // BG integration ALWAYS uses service base + service elapsed
                        sessionBaseCountTimeMs = ui.sessionBaseCountTimeMs,
                        sessionBaseCountBars = ui.sessionBaseCountBars,
                        finalCountTimeText = ui.finalCountTimeText, // usually null while stopping
                        finalCountBars = 0
                    )
                } else {
                    // Stopped already
                    delay(10_000) // 10 seconds

                    // Stopped memory keeps the service's final text and bar count but zeroes
                    // elapsed time and session bases.
                    PlaybackMem(
                        isPlaying = false,
                        isStopping = false,
                        elapsedMs = 0L,
                        bar1Based = 1,
                        sessionBaseCountTimeMs = 0L,
                        sessionBaseCountBars = 0,
                        finalCountTimeText = ui.finalCountTimeText,
                        finalCountBars = ui.finalCountBars
                    )
                }
            }
            .distinctUntilChanged()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = PlaybackMem(),
            )

    /**
     * Assigned in init; startPlayback and stopPlayback read its value for the merged display
     * state.
     */
    private val uiState: StateFlow<MetronomeUiState>

    /**
     * Receives start, progress and stop events from the local player.
     */
    private val playerCallback = object : MetronomePlayerCallback {

        // Records the start time so elapsed time comes from the realtime clock, then resets the
        // counters. The previous final text is kept.
        override fun onStarted(config: MetronomePlaybackConfig) {
            playbackLocalMem.update {
                it.copy(
                    isPlaying = true,
                    isStopping = false,
                    startRealtimeMs = SystemClock.elapsedRealtime(),
                    elapsedMs = 0L,
                    bar1Based = 1,

                    sessionBaseCountTimeMs = 0L,
                    sessionBaseCountBars = 0,

                    // NOTE: don't clear finalCountTimeText here;
                    // keep last stop value so UI can show "last result" while stopping.
                )
            }
            // The ticker loop keeps running until onStopped or a reset sets isPlaying to false.
            startLocalElapsedTicker()
        }

        // Elapsed time is measured from startRealtimeMs when set; otherwise the last elapsedMs
        // recorded by progress or the ticker is used.
        override fun onStopped(finalCountTimeMs: Long, finalCountBars: Int) {
            val curUi = _state.value as MetronomeUiState
            val startedMs = playbackLocalMem.value.startRealtimeMs
            val baseMs = playbackLocalMem.value.sessionBaseCountTimeMs
            val baseBars = playbackLocalMem.value.sessionBaseCountBars

            val elapsedMs = if (startedMs > 0L) {
                (SystemClock.elapsedRealtime() - startedMs).coerceAtLeast(0L)
            } else {
                playbackLocalMem.value.elapsedMs
            }

            val finalTime = computeFinalCountText(
                curUi = curUi,
                elapsedMs = elapsedMs,
                bar1Based = finalCountBars,
                baseTimeMs = baseMs,
                baseBars = baseBars
            )

            // NOTE:
            // On final stop, the player may also send a final "bar>totalBars" snapshot.
            // We've already computed a "bar%total" display value; if we push this final callback
            // into bar1Based (0-based) it can jump to total and show the wrong bar.
            // Cap to totalBars-1 to keep UI stable on stop.
            val bar0 = run {
                // Example: countBars 4 and finalCountBars 4 gives min(4, 3) = 3; countBars 0 gives
                // total 1 and bar 0; a negative value becomes 0.
                val total = curUi.countBars.coerceAtLeast(1)
                finalCountBars.coerceAtMost(total - 1).coerceAtLeast(0)
            }

            // Replaces the whole memory. isPlaying false ends the ticker loop, and the stored
            // final text makes uiState keep showing this session's time and bar.
            playbackLocalMem.value = PlaybackMem(
                isPlaying = false,
                isStopping = false,
                startRealtimeMs = 0L,
                elapsedMs = elapsedMs,
                bar1Based = bar0,
                sessionBaseCountTimeMs = baseMs,
                sessionBaseCountBars = baseBars,
                finalCountTimeText = finalTime,
                finalCountBars = bar0
            )

        }

        // Converts the 1-based bar into a 0-based bar within countBars. Example: countBars 4 and
        // bar1Based 6 gives (6 - 1) % 4 = 1; bar1Based 0 gives 0.
        override fun onProgress(countTimeMs: Long, bar1Based: Int) {
            val bar0Based = (bar1Based - 1).coerceAtLeast(0)
            val total = (_state.value as MetronomeUiState).countBars.coerceAtLeast(1)
            val bar0 = bar0Based % total
            playbackLocalMem.update {
                it.copy(
                    elapsedMs = countTimeMs,
                    bar1Based = bar0,
                )
            }
        }
    }

    init {
        // Re-runs whenever settings, local memory, background memory or the background stop
        // snapshot change.
        uiState = combine(
            _state, playbackLocalMem, playbackBgMem, bgStopSnapshot
        ) { ui, m, bgm, bgSnap ->

            // pick mem by current background mode first (prevents cross-source leakage)
            val curMem = if (ui.bgPlayEnabled) bgm else m

            // Only in background mode. Once stopped with a final text, the bar shows
            // finalCountBars and the time is zeroed.
            val hasFinal =
                ui.bgPlayEnabled && !curMem.isPlaying && !curMem.finalCountTimeText.isNullOrBlank()


            val base =
                when {
                    hasFinal ->
                            ui.copy(
                                countTimeMs = 0L,
                                countBars = curMem.finalCountBars, // stop: 1..N
                            )

                    // Covers a running session and, in local mode, any session already stopped
                    // with a final text, which keeps its elapsed time and bar until the next start
                    // replaces the memory.
                    curMem.isPlaying || curMem.finalCountTimeText != null ->
                        ui.copy(
                            countTimeMs = curMem.elapsedMs,
                            countBars = curMem.bar1Based, // running: 0..N-1
                        )

                    else ->
                        ui.copy(
                            countTimeMs = 0L,
                            countBars = 1, // default on enter: 1..N
                        )
                }

            // In background mode a stopping session reads as not playing, while the local path
            // reports isPlaying as stored.
            if (!ui.bgPlayEnabled) base.copy(isPlaying = curMem.isPlaying)
            else base.copy(isPlaying = curMem.isPlaying && !curMem.isStopping)

        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = _state.value
        )
    }

    /**
     * Polls every 50 ms in viewModelScope. isPlaying is checked again after the sleep so a stop
     * during the delay cannot overwrite the elapsed time onStopped stored.
     */
    private fun startLocalElapsedTicker() {
        viewModelScope.launch {
            while (playbackLocalMem.value.isPlaying) {
                delay(50)
                val m = playbackLocalMem.value
                if (!m.isPlaying) break

                val ms = if (m.startRealtimeMs > 0L) {
                    (SystemClock.elapsedRealtime() - m.startRealtimeMs).coerceAtLeast(0L)
                } else m.elapsedMs

                playbackLocalMem.update {
                    it.copy(
                        elapsedMs = ms,
                    )
                }
            }
        }
    }

    // =========================
    // Local playback
    // =========================
    private fun MetronomeUiState.toPlaybackConfig(): MetronomePlaybackConfig {
        // total counting time base (0 means unlimited)
        val totalTargetBars = countBars
        // The base elapsed time sent to the player is always 0 from this path.
        val baseElapsedMs = 0L

        // Subdivision values are clamped here whatever was stored, e.g. silenceKeep 80 becomes 50
        // and volumePercent -5 becomes 0. Boolean complements become 1 or 0.
        return MetronomePlaybackConfig(
            bpm = bpm,
            timeSigNum = timeSigNum,
            timeSigDen = timeSigDen,

            accentEnabled = hi.enabled,
            emphasizedBeats = hi.beats,

            silenceBarEvery = hi.silenceEvery,
            silerenceBarComplement = if (hi.silenceComplement) 1 else 0,

            autoEnabled = auto.enabled,
            autoIntervalBars = auto.intervalBars,
            autoBpmStepPct = auto.stepBpm,
            autoMode = auto.mode,

            subdivision = subdiv.division,
            subdivisionEnabled = subdiv.enabled,
            subdivEmphasize = subdiv.accent.enabled,
            subdivEmphasizedBeats = subdiv.accent.beats,
            subdivSilenceEvery = subdiv.accent.silenceEvery,
            subdivSilerenceComplement = if (subdiv.accent.silenceComplement) 1 else 0,
            subdivVolPct = subdiv.volumePercent.coerceIn(0, 100),

            subdivSilencePattern = subdiv.silencePattern,
            subdivSilenceKeep = subdiv.silenceKeep.coerceIn(1, 50),
            subdivSilenceSkip = subdiv.silenceSkip.coerceIn(1, 50),

            subdivSilenceStart = subdiv.silenceStart.coerceIn(1, 500),
            subdivSilenceStep = subdiv.silenceStep.coerceIn(1, 100),
            subdivSilenceEnd = subdiv.silenceEnd.coerceIn(1, 999),

            streakTipEnabled = _streak.value.enabled,
            streakTipMaxFolds = _streak.value.maxFolds,

            totalTargetBars = totalTargetBars,
            baseTargetElapsedMs = baseElapsedMs,
        )
    }

    /**
     * Chooses the memory for the current mode. A running session is stopped and an idle one
     * started.
     */
    fun togglePlayback() {
        val curUi = _state.value
        val curMem = if (curUi.bgPlayEnabled) playbackBgMem.value else playbackLocalMem.value
        // Must not re-start during stopping/finalizing
        if (curMem.isStopping) {
            // A session that is still stopping must finish first, so the toggle is dropped and
            // logged.
            AppLog.w(
                "MetronomeVM",
                    "Toggle ignored because stopping",
                    AppLog.Opts(
                        fields = mapOf(
                            "event" to "togglePlayback_ignored",
                            "bgPlayEnabled" to curUi.bgPlayEnabled,
                            "reason" to "isStopping"
                        )
                    )
            )
            return
        }

        AppLog.i(
            "MetronomeVM",
                "Toggle playback",
                AppLog.Opts(
                    fields = mapOf(
                        "event" to "togglePlayback",
                        "bgPlayEnabled" to curUi.bgPlayEnabled,
                        "mem_isPlaying" to curMem.isPlaying,
                        "action" to (if (curMem.isPlaying) "stop" else "start")
                    )
                )
        )


        // The start path passes forceLocal false, so bgPlayEnabled decides the route.
        if (curMem.isPlaying) stopPlayback("togglePlayback") else startPlayback(source = "togglePlayback")
    }

    /**
     * bgPlayEnabled and the count base come from the merged uiState, while the config comes from
     * the raw _state settings.
     */
    fun startPlayback(forceLocal: Boolean = false, source: String = "unknown") {
        val curUi = uiState.value
        val cfg = _state.value.toPlaybackConfig()
        val useBg = curUi.bgPlayEnabled && !forceLocal
        AppLog.i(
            "MetronomeVM",
                "Start playback requested",
                AppLog.Opts(
                    fields = mapOf(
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
                )
        )

        if (useBg) {
            // Avoid double playback when switching from local -> background.
            // If local is playing (or still transitioning), request local stop first.
            val localBusy = player.isPlaying ||
                    playbackLocalMem.value.isPlaying ||
                    playbackLocalMem.value.isStopping

            if (localBusy) {
                // The local session is stopped before the service starts, so both never play
                // together.
                stopLocalPlaybackInternal(curUi, StopReason.USER, "switch_to_bg")
            }

            // The background session starts first, then the service is asked to enter the
            // foreground.
            MetronomeBgPlayback.start(appCtx, cfg)
            MetronomePlaybackService.ensureForeground(appCtx)
        } else {
            // If BG is active (or stopping), request BG stop first.
            // IMPORTANT: do NOT force-reset UI/mem here; let BG emit final snapshot
            // (final TS / Count time / Bar) and then auto-clear after 10s.
            val bgBusy = MetronomeBgPlayback.isActuallyPlaying() ||
                    playbackBgMem.value.isPlaying ||
                    playbackBgMem.value.isStopping

            // The final text is built from the service's current snapshot and passed with the stop
            // request. UI memory is left for the service's own final snapshot and the 10 s clear.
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
                // Returns without a second player.start when a local session already runs, e.g. on
                // a rapid double tap.
                return
            }

            // always reset stop mem first (prevents old session bleed in ALL)
            playbackLocalMem.value =
                PlaybackMem(
                    isPlaying = true,
                    startRealtimeMs = SystemClock.elapsedRealtime(),
                    elapsedMs = 0L,
                    bar1Based = 1,
                    finalCountBars = 0,

                    sessionBaseCountTimeMs = curUi.countTimeMs,
                    sessionBaseCountBars = curUi.countBars
                )
            // The ticker starts before the player. onStarted, when the player calls it, resets
            // startRealtimeMs and the session bases again.
            startLocalElapsedTicker()
            player.start(cfg, playerCallback)
        }
    }

    fun stopPlayback() { stopPlayback("unknown") }

    /**
     * Stops the path for the current mode, then checks both paths regardless of mode. A still-busy
     * local player is forced to stop, and a busy background session is asked to stop with a
     * freshly computed final text.
     */
    fun stopPlayback(source: String) {
        val curUi = uiState.value

        AppLog.w(
            "MetronomeVM",
                "Stop playback requested",
                AppLog.Opts(
                    fields = mapOf(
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
                )
        )

        if (curUi.bgPlayEnabled) {
            if (MetronomeBgPlayback.isActuallyPlaying() ||
                playbackBgMem.value.isPlaying ||
                playbackBgMem.value.isStopping
            ) {
                // The final text comes from the service's latest snapshot and the merged UI, with
                // the service's session bases.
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
            // In local mode the stop goes directly through the internal local stop with the
            // caller's source tag.
            stopLocalPlaybackInternal(curUi, StopReason.USER, source)
        }

        // Failsafe: if local is still running/stopping, force stop it once.
        if (player.isPlaying || playbackLocalMem.value.isPlaying || playbackLocalMem.value.isStopping) {
            // Runs even in background mode, so a local session left from an earlier mode is also
            // stopped.
            stopLocalPlaybackInternal(curUi, StopReason.USER, "fallback_stop_local")
        }

        // Covers a background session still running after a local-mode stop. In background mode
        // the stop request can be sent a second time here.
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

}
