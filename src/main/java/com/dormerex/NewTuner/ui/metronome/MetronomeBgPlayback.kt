/*
 * A process-wide metronome controller. start sanitizes the config, lazily creates the DataStore
 * and the audio player, switches the shared state to playing and hands the player a callback whose
 * beat events advance bar, beat and elapsed time and schedule checkpoints. Elapsed time is derived
 * from elapsedRealtime minus startRealtimeMs and is only ever raised. Stopping has two phases:
 * requestStop or stopNow freeze elapsedMs and set isStopping, then the player's onStopped persists
 * session totals and clears isStopping. Checkpoints add only the increase since the last flush to
 * the active-total preference, serialized by flushMutex.
 */
package com.dormerex.NewTuner.ui.metronome

import android.content.Context
import android.os.SystemClock
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

private const val LOG_TAG_BG = "MetronomeBgPlayback"


/**
 * 节拍器后台播放器（单例）：持有 MetronomeAudioTrackPlayer，并对外暴露播放状态。
 */
object MetronomeBgPlayback {

    /**
     * An immutable snapshot published through state, with each change replacing the whole value.
     * startRealtimeMs is an elapsedRealtime timestamp, and 0 means no start point, in which case
     * elapsed is not derived from the clock.
     */
    data class State(
        val isPlaying: Boolean = false,

        // stop 进行中（已请求停止，播放器尚未回调 onStopped）。
        val isStopping: Boolean = false,

        val bpm: Int = 120,

        val startRealtimeMs: Long = 0L,
        val elapsedMs: Long = 0L,

        val bar1Based: Int = 1,
        val beat1Based: Int = 1,

        // requestStop 时传入的计数文本
        val pendingCountText: String? = null,

        // 最近一次 stop 的原因。
        val lastStopReason: StopReason? = null,

        // 本次会话的计数基准
        val sessionBaseCountTimeMs: Long = 0L,
        val sessionBaseCountBars: Int = 0
    )

    /**
     * Used to publish the fully stopped state after onStopped.
     */
    internal val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Runs DataStore writes and the periodic ticker off the main thread. SupervisorJob keeps one
     * failed write from cancelling the others.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Internal so the elapsedTicker extension can compare-and-set it; outside readers use state.
     */
    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Null until ensureDeps runs. While it is null, checkpoints, auto-BPM writes and final totals
     * are all skipped.
     */
    internal var dataStore: DataStore<Preferences>? = null

    private var player: MetronomeAudioTrackPlayer? = null

    // elapsed 周期刷新任务
    private var elapsedTickerJob: Job? = null

    /**
     * The sanitized config of the latest start or live update, replayed by startLastIfPossible.
     */
    private var lastConfig: MetronomePlaybackConfig? = null

    // UI 消失时节拍器仍在播放（或停止中）则置位；由 UI 侧消费一次。
    @Volatile
    private var uiRelaunchToMetronomePending: Boolean = false

    /**
     * UI 消失时调用：如果节拍器正在播放（或停止中）则置位。
     */
    fun markUiGoneWhileMetronomePlaying() {
        val st = _state.value
        // Also asks the player directly, covering the moment when the player and the state do not
        // yet agree.
        val playing = st.isPlaying || st.isStopping || isActuallyPlaying()
        if (playing) {
            uiRelaunchToMetronomePending = true
            AppLog.i("MetronomeBgPlayback", AppLog.Opts(
                    key = "ui_relaunch_mark",
                    minIntervalMs = 500L,
                    extras = mapOf("pending" to true)
                )) { "UI gone while metronome playing -> mark pending relaunch-to-metronome" }
        }
    }

    /** 消费一次标记：返回原值并清除。 */
    fun consumeUiRelaunchToMetronomePending(): Boolean {
        // Returns the flag as it was and resets it, so only the first consumer after a mark sees
        // true.
        val v = uiRelaunchToMetronomePending
        uiRelaunchToMetronomePending = false
        return v
    }

    /** 手动清除标记。 */
    fun clearUiRelaunchToMetronomePending() {
        uiRelaunchToMetronomePending = false
    }

    // 播放期间周期检查 checkpoint，直到不再处于播放态。
    private fun startElapsedTicker() {
        // Cancels any earlier ticker so a restart does not leave two loops scheduling checkpoints.
        elapsedTickerJob?.cancel()
        elapsedTickerJob = ioScope.launch {
            while (true) {
                // The delay comes first, so the first check happens 200 ms after start.
                delay(ELAPSED_TICK_MS)
                val st = _state.value
                if (!st.isPlaying) break
                // Never goes backwards. For example, start at 10_000, now 13_250 and stored 3_000
                // gives 3_250. With no start point the stored value is kept.
                val nowElapsedMs = if (st.startRealtimeMs > 0L) maxOf(st.elapsedMs, (SystemClock.elapsedRealtime() - st.startRealtimeMs).coerceAtLeast(0L)) else st.elapsedMs
                scheduleCheckpointIfNeeded(nowElapsedMs, st.bar1Based)
            }
        }
    }

    private fun stopElapsedTicker() {
        elapsedTickerJob?.cancel()
        elapsedTickerJob = null
    }

    /**
     * Synchronized so concurrent callers cannot both see null and each create their own DataStore
     * handle or player.
     */
    @Synchronized
    private fun ensureDeps(context: Context) {
        // The application context keeps this singleton from holding an Activity.
        val appCtx = context.applicationContext
        if (dataStore == null) {
            dataStore = appCtx.getAppDataStore()
            AppLog.i("MetronomeBgPlayback", AppLog.Opts(
                    onceKey = "bg_ds_init",
                    extras = mapOf("action" to "initDataStore")
                )) { "DataStore initialized" }
        }
        if (player == null) {
            player = MetronomeAudioTrackPlayer(appCtx)
            AppLog.i("MetronomeBgPlayback", AppLog.Opts(
                    onceKey = "bg_player_init",
                    extras = mapOf("action" to "initPlayer")
                )) { "Player initialized" }
        }
    }

    private fun requirePlayer(context: Context): MetronomeAudioTrackPlayer {
        ensureDeps(context)
        // Non-null here because ensureDeps creates the player when it is missing.
        return player!!
    }

    fun isActuallyPlaying(): Boolean = player?.isPlaying == true

    /**
     * Returns false only when no config has been stored yet. It returns true even if start then
     * ignores the call because the player is already playing.
     */
    fun startLastIfPossible(context: Context): Boolean {
        val cfg = lastConfig ?: return false
        start(context, cfg)
        return true
    }

    fun start(context: Context, config: MetronomePlaybackConfig) {
        val cfg0 = config.sanitized()
        AppLog.i("MetronomeBgPlayback", AppLog.Opts(
                extras = mapOf(
                    "action" to "start",
                    "bpm" to cfg0.bpm,
                    "ts" to "${cfg0.timeSigNum}/${cfg0.timeSigDen}",
                    "soundType" to cfg0.soundType.name,
                    "subdivEnabled" to cfg0.subdivisionEnabled,
                    "autoEnabled" to cfg0.autoEnabled,
                    "countMode" to cfg0.countMode.name
                )
            )) { "bg start requested" }
        // Stored before the already-playing check, so even an ignored start replaces the config
        // that startLastIfPossible reuses.
        lastConfig = cfg0

        val p = requirePlayer(context)
        // A second start while the player runs only logs, leaving the state and the checkpoint
        // markers untouched.
        if (p.isPlaying) {
            AppLog.i("MetronomeBgPlayback", AppLog.Opts(
                    key = "bg_start_ignored",
                    minIntervalMs = 2000L,
                    extras = mapOf("action" to "start_ignored", "reason" to "alreadyPlaying")
                )) { "bg start ignored" }
            return
        }

        // 重置 checkpoint 记录，并立即切到播放态。
        lastFlushedElapsedMs = 0L
        lastFlushedBar1Based = 1
        lastScheduledBar1Based = 1
        // Starting the checkpoint clock now means a time-based checkpoint waits the full 3 seconds
        // after start.
        lastCheckpointRealtimeMs = SystemClock.elapsedRealtime()
        // The state turns playing before the player starts, so requestStop and the ticker already
        // treat the session as running. The fresh State also resets stop reason, pending text and
        // session bases to defaults.
        _state.value = State(
            isPlaying = true,
            isStopping = false,
            bpm = cfg0.bpm,
            startRealtimeMs = SystemClock.elapsedRealtime(),
            elapsedMs = 0L,
            bar1Based = 1,
            beat1Based = 0
        )

        startElapsedTicker()
        dataStore?.let { ds ->
            ioScope.launch {
                // 每次 start 将当前 active 计数归零。
                ds.edit { st ->
                    st[PrefKeys.METRONOME_ACTIVE_TOTAL_SEC] = 0L
                }
            }
        }
        AppLog.i("MetronomeBgPlayback", AppLog.Opts(extras = mapOf("action" to "startPlayer"))) { "starting player" }
        // The player reports beats, auto tempo changes and its final stop through callback.
        p.start(cfg0, callback)
    }

    /**
     * Ignored unless the player exists and is playing. A config sent while stopped is therefore
     * not remembered for startLastIfPossible.
     */
    fun updateConfig(config: MetronomePlaybackConfig) {
        val p = player ?: return
        if (!p.isPlaying) return
        val cfg0 = config.sanitized()
        lastConfig = cfg0
        AppLog.i("MetronomeBgPlayback", AppLog.Opts(
                key = "bg_updateConfig",
                minIntervalMs = 800L,
                extras = mapOf("action" to "updateConfig", "bpm" to cfg0.bpm, "soundType" to cfg0.soundType.name)
            )) { "bg updateConfig" }
        p.updateConfig(cfg0)
        // Only bpm is mirrored into the state.
        _state.value = _state.value.copy(bpm = cfg0.bpm)
    }

    fun requestStop(pendingCountText: String?) {
        // 语义层面的 stop：状态立即切到 isPlaying=false / isStopping=true，
        // 直到播放器回调 onStopped。
        val p = player ?: return
        val cur = _state.value
        // A repeated stop request while one is pending is ignored.
        if (cur.isStopping) return
        // 即使底层播放器尚未真正进入 playing，只要状态为播放中也允许进入 stopping。
        if (!p.isPlaying && !cur.isPlaying) return

        val nowRealtimeMs = android.os.SystemClock.elapsedRealtime()
        // For example, start 5_000, now 65_400 and stored 60_000 freezes elapsed at 60_400.
        val wallElapsedMs = if (cur.startRealtimeMs > 0L) {
            maxOf(cur.elapsedMs, (nowRealtimeMs - cur.startRealtimeMs).coerceAtLeast(0L))
        } else {
            cur.elapsedMs
        }

        // Stops new ticker checkpoints. Flushes already launched on ioScope can still complete.
        elapsedTickerJob?.cancel()
        elapsedTickerJob = null

        _state.value = cur.copy(
            isPlaying = false,
            isStopping = true,
            // 用最终播放时长定格 elapsedMs。
            elapsedMs = wallElapsedMs,
            pendingCountText = pendingCountText
        )

        AppLog.i("MetronomeBgPlayback", AppLog.Opts(
                extras = mapOf(
                    "action" to "requestStop",
                    "pendingCountText" to (pendingCountText ?: ""),
                    "elapsedMs" to wallElapsedMs
                )
            )) { "bg requestStop" }

        // 交给播放器停止。
        p.stop(StopReason.USER)
    }

    /**
     * Same freeze-and-stop sequence as requestStop, but it records the reason and logs by
     * severity. The relaunch flag is cleared before the player check, so it is cleared even when
     * no player exists.
     */
    fun stopNow(reason: StopReason) {
        val cur = _state.value
        if (cur.isStopping) return
        uiRelaunchToMetronomePending = false
        val p = player ?: return
        if (!p.isPlaying && !cur.isPlaying) return

        val nowRealtimeMs = android.os.SystemClock.elapsedRealtime()
        val wallElapsedMs = if (cur.startRealtimeMs > 0L) {
            maxOf(cur.elapsedMs, (nowRealtimeMs - cur.startRealtimeMs).coerceAtLeast(0L))
        } else {
            cur.elapsedMs
        }

        elapsedTickerJob?.cancel()
        elapsedTickerJob = null

        _state.value = cur.copy(
            isPlaying = false,
            isStopping = true,
            elapsedMs = wallElapsedMs,
            lastStopReason = reason
        )

        val opts = AppLog.Opts(
            extras = mapOf(
                "action" to "stopNow",
                "reason" to reason.name,
                "elapsedMs" to wallElapsedMs
            )
        )

        // User and count-limit stops log at info level, focus loss at warning and errors at error
        // level.
        when (reason) {
            StopReason.USER, StopReason.COUNT_LIMIT_REACHED -> {
                AppLog.i("MetronomeBgPlayback", opts) { "bg stopNow" }
            }

            StopReason.AUDIO_FOCUS_LOSS -> {
                AppLog.w("MetronomeBgPlayback", opts) { "bg stopNow (focus loss)" }
            }

            StopReason.ERROR -> {
                AppLog.e("MetronomeBgPlayback", opts) { "bg stopNow (error)" }
            }
        }

        uiRelaunchToMetronomePending = false
        p.stop(reason)
    }

    /**
     * Blocks the calling thread for up to timeoutMs while forcing a flush of the current elapsed
     * time and bar. On timeout the flush is abandoned silently. It returns at once when no
     * DataStore exists.
     */
    fun checkpointNowBlocking(timeoutMs: Long = 800L) {
        val ds = dataStore ?: return
        val st = _state.value
        val nowRealtime = android.os.SystemClock.elapsedRealtime()
        val elapsedMsNow = if (st.startRealtimeMs > 0L) maxOf(st.elapsedMs, (nowRealtime - st.startRealtimeMs).coerceAtLeast(0L)) else st.elapsedMs
        runBlocking(Dispatchers.IO) {
            withTimeoutOrNull(timeoutMs) {
                // force makes the flush proceed even when nothing changed since the last one.
                flushDeltaLocked(ds, elapsedMsNow = elapsedMsNow, bar1BasedNow = st.bar1Based, force = true)
            }
        }
    }

    private val callback = object : MetronomePlayerCallback {
        // The player's elapsedMs argument is not used; elapsed comes from wall time. Beats
        // arriving after a stop leave the frozen state as it is.
        override fun onMainBeat(barIndex1Based: Int, beatInBar1Based: Int, elapsedMs: Long) {
            val nowRealtimeMs = SystemClock.elapsedRealtime()
            _state.update { cur ->
                if (!cur.isPlaying) return@update cur
                val wall = if (cur.startRealtimeMs > 0L) (nowRealtimeMs - cur.startRealtimeMs).coerceAtLeast(0L) else 0L
                cur.copy(
                    elapsedMs = maxOf(cur.elapsedMs, wall),
                    bar1Based = barIndex1Based.coerceAtLeast(1),
                    beat1Based = beatInBar1Based.coerceAtLeast(1)
                )
            }
            val updated = _state.value
            // 按时间间隔或 bar 跨越触发 checkpoint 检查。
            scheduleCheckpointIfNeeded(updated.elapsedMs, updated.bar1Based)
        }

        // Mirrors the player's automatic tempo change into state and persists it asynchronously.
        // lastConfig is not changed, so startLastIfPossible restarts at the configured bpm.
        override fun onAutoBpmApplied(newBpm: Int) {
            AppLog.i("MetronomeBgPlayback", AppLog.Opts(
                    key = "bg_autoBpmApplied",
                    minIntervalMs = 1000L,
                    extras = mapOf("action" to "autoBpmApplied", "newBpm" to newBpm)
                )) { "bg auto bpm applied" }
            _state.value = _state.value.copy(bpm = newBpm)
            dataStore?.let { ds ->
                ioScope.launch { writeAutoBpm(ds, newBpm) }
            }
        }

        override fun onStopped(reason: StopReason) {
            stopElapsedTicker()
            uiRelaunchToMetronomePending = false

            // A single snapshot from which both the persisted totals and the published state are
            // derived.
            val st = _state.value

            val ds = dataStore
            val nowRealtime = SystemClock.elapsedRealtime()
            val finalElapsed = if (st.startRealtimeMs > 0L) {
                maxOf(st.elapsedMs, (nowRealtime - st.startRealtimeMs).coerceAtLeast(0L))
            } else {
                st.elapsedMs
            }

            // 1) 持久化（不阻塞 UI）：final elapsed 作为 delta 累加进全局统计。
            if (ds != null) {
                ioScope.launch {
                    // Session bars are completed bars (bar1Based minus 1) above the session base.
                    // For example, bar 9 with base 0 gives 8 bars, and 40_000 ms over 8 bars
                    // stores 5.0 seconds per bar.
                    val baseBars = st.sessionBaseCountBars.coerceAtLeast(0)
                    val targetBars = st.bar1Based.coerceAtLeast(1) - 1
                    val sessionBars = (targetBars - baseBars).coerceAtLeast(0)
                    val sessionSpb = if (sessionBars > 0) {
                        (finalElapsed.coerceAtLeast(0L).toDouble() / 1000.0) / sessionBars.toDouble()
                    } else 0.0

                    // Holding flushMutex keeps this write from interleaving with a checkpoint that
                    // reads and advances lastFlushedElapsedMs.
                    flushMutex.withLock { ds.edit { p ->
                        val lastSec = p[PrefKeys.METRONOME_LAST_COUNT_TIME_SEC] ?: 0L
                        val lastBeats = p[PrefKeys.METRONOME_LAST_COUNT_BEATS] ?: 0

                        // delta is finalElapsed in whole seconds, clamped at zero.
                        val delta = finalElapsed.coerceAtLeast(0L) / 1000L
                        p[PrefKeys.METRONOME_LAST_COUNT_TIME_SEC] = (lastSec + delta).coerceAtLeast(0L)
                        p[PrefKeys.METRONOME_LAST_COUNT_BEATS] = (lastBeats + sessionBars).coerceAtLeast(0)
                        if (sessionBars > 0 && sessionSpb > 0.0) {
                            p[PrefKeys.METRONOME_LAST_SPB] = sessionSpb
                        }

                        val cur = p[PrefKeys.METRONOME_ACTIVE_TOTAL_SEC] ?: 0L
                        // Adds only the seconds checkpoints have not already added. For example,
                        // final 40_500 ms with 39_000 flushed adds 40 − 39 = 1.
                        val activeDelta = (delta - lastFlushedElapsedMs / 1000L).coerceAtLeast(0L)
                        p[PrefKeys.METRONOME_ACTIVE_TOTAL_SEC] = (cur + activeDelta).coerceAtLeast(0L)
                    }
                    // Raised only after the edit succeeds, so later flushes in this session see no
                    // new increase.
                    lastFlushedElapsedMs = maxOf(lastFlushedElapsedMs, finalElapsed.coerceAtLeast(0L))
                    }
                }
            }

            // 2) 清状态：从 isStopping=true 正式转到 isPlaying=false。
            mainScope.launch {
                // Built from the snapshot, so bar, beat and elapsed keep their final values for
                // display. Clearing isStopping is what lets the foreground service stop itself.
                _state.value = st.copy(
                    isPlaying = false,
                    isStopping = false,
                    pendingCountText = null,
                    lastStopReason = reason
                )
            }
        }

    }

    // checkpoint 只负责调度（非阻塞），真正落盘在 IO。
    private val flushMutex = Mutex()
    /**
     * Elapsed time and bar already counted in persisted totals. start resets them, and only a
     * successful flush advances them.
     */
    internal var lastFlushedElapsedMs: Long = 0L
    internal var lastFlushedBar1Based: Int = 1

    /**
     * Realtime of the last scheduled checkpoint, shared by scheduleCheckpointIfNeeded and the
     * elapsedTicker extension to throttle writes.
     */
    internal var lastCheckpointRealtimeMs: Long = 0L
    /**
     * The highest bar that has triggered a checkpoint, so each new bar schedules one by itself.
     */
    internal var lastScheduledBar1Based: Int = 1

    internal suspend fun flushDeltaLocked(
        ds: DataStore<Preferences>,
        elapsedMsNow: Long,
        bar1BasedNow: Int,
        force: Boolean
    ) {
        // Locked here and Mutex is not reentrant, so callers must not already hold flushMutex.
        flushMutex.lock()
        try {
            val elapsedMsClamped = elapsedMsNow.coerceAtLeast(0L)
            val bar1BasedClamped = bar1BasedNow.coerceAtLeast(1)
            // Deltas are clamped at zero, so a checkpoint carrying an older elapsed value than the
            // last flush adds nothing. For example, last flushed 6_000 ms and now 9_400 ms give
            // deltaMs 3_400, which adds 3 seconds.
            val deltaMs = (elapsedMsClamped - lastFlushedElapsedMs).coerceAtLeast(0L)
            val deltaBarsLocal = (bar1BasedClamped - lastFlushedBar1Based).coerceAtLeast(0)
            // A non-forced call with no time or bar increase writes nothing. This return still
            // runs finally, which releases the mutex.
            if (!force && deltaMs == 0L && deltaBarsLocal == 0) return

            val result = runCatching {
                ds.edit { st ->
                    // 只累加与上次 flush 的“增量”，避免重复计算长期统计。
                    val deltaSec = (elapsedMsClamped / 1000L - lastFlushedElapsedMs / 1000L).coerceAtLeast(0L)
                    val cur = st[PrefKeys.METRONOME_ACTIVE_TOTAL_SEC] ?: 0L
                    st[PrefKeys.METRONOME_ACTIVE_TOTAL_SEC] = (cur + deltaSec).coerceAtLeast(0L)
                }
            }
            // On failure the last-flushed markers stay put, so the next flush retries the same
            // increase.
            val error = result.exceptionOrNull()
            if (error != null) {
                AppLog.e("MetronomeBgPlayback", AppLog.Opts(extras = mapOf("action" to "flushDeltaLocked_failed", "force" to force, "deltaMs" to deltaMs, "deltaBars" to deltaBarsLocal), throwable = error)) { "flush delta failed" }
            } else {
                if (force) {
                    AppLog.i("MetronomeBgPlayback", AppLog.Opts(
                            extras = mapOf(
                                "action" to "flushDeltaLocked",
                                "force" to true,
                                "deltaMs" to deltaMs,
                                "deltaBars" to deltaBarsLocal,
                                "elapsedMsNow" to elapsedMsClamped,
                                "bar1BasedNow" to bar1BasedClamped
                            )
                        )) { "flush delta (final)" }
                }
                lastFlushedElapsedMs = elapsedMsClamped
                lastFlushedBar1Based = bar1BasedClamped
            }
        } finally {
            flushMutex.unlock()
        }
    }

    /**
     * Fires when 3 seconds have passed since the last checkpoint, or when the bar number rose. For
     * example, bar 4 after last scheduled bar 3 fires even 1 second later.
     */
    private fun scheduleCheckpointIfNeeded(elapsedMsNow: Long, bar1BasedNow: Int) {
        val ds = dataStore ?: return
        val nowRealtime = SystemClock.elapsedRealtime()
        val shouldFlushByTime = (nowRealtime - lastCheckpointRealtimeMs) >= CHECKPOINT_MIN_INTERVAL_MS
        val shouldFlushByBar = bar1BasedNow > lastScheduledBar1Based
        if (!shouldFlushByTime && !shouldFlushByBar) return
        if (shouldFlushByBar) lastScheduledBar1Based = bar1BasedNow
        // Either trigger restarts the time throttle.
        lastCheckpointRealtimeMs = nowRealtime

        // scheduled checkpoint 只触发一次 flush，真正落盘在 IO。
        ioScope.launch {
            // A flush that waits on the mutex or the write for longer than 800 ms is cancelled and
            // its markers are not advanced.
            withTimeoutOrNull(CHECKPOINT_FORCE_TIMEOUT_MS) {
                flushDeltaLocked(ds, elapsedMsNow = elapsedMsNow, bar1BasedNow = bar1BasedNow, force = false)
            }
        }
    }

    /**
     * The period of the ticker loop.
     */
    private const val ELAPSED_TICK_MS = 200L
    private const val CHECKPOINT_MIN_INTERVAL_MS = 3_000L

    // checkpoint 落盘的超时时间。
    private const val CHECKPOINT_FORCE_TIMEOUT_MS = 800L
}
