/*
 * Holds metronome settings and local playback state: setters and toggles clamp or derive a value,
 * then launch a DataStore preferences edit in viewModelScope. Stopping playback first freezes
 * elapsed time and the final count text into the in-memory playbackLocalMem flow, then asks the
 * player to stop. Each logged action runs its own copy of a gate against AppLog's shared per-key
 * state (once-keys, counters, token bucket, timestamps) before emitting.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import android.os.SystemClock
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MetronomeViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val dataStore = getAppDataStore(application)

    /**
     * Chooses whether computeFinalCountText produces a formatted time or a bar count.
     */
    enum class CountMode { BARS, TIME }
    enum class AutoMode { TIME, BARS }

    /**
     * Playback state kept only in memory; stopLocalPlaybackInternal reads it once and replaces it
     * with a copy.
     */
    private val playbackLocalMem = MutableStateFlow(PlaybackMem())

    private val uiState: StateFlow<MetronomeUiState>

    private fun stopLocalPlaybackInternal(
        curUi: MetronomeUiState,
        reason: StopReason,
        source: String
    ) {
        val mem = playbackLocalMem.value
        // Because isStopping is set true below, repeat calls return here until something clears
        // it; a call also returns when neither the local state nor the player reports playing.
        if (mem.isStopping || (!mem.isPlaying && !player.isPlaying)) return

        val now = SystemClock.elapsedRealtime()
        // With a recorded start, the larger of the stored and live elapsed time wins, so the
        // frozen value never moves backwards: stored 5000, start 10000, now 14000 gives max(5000,
        // 4000) = 5000.
        val frozenElapsedMs = if (mem.startRealtimeMs > 0L) {
            maxOf(mem.elapsedMs, (now - mem.startRealtimeMs).coerceAtLeast(0L))
        } else {
            mem.elapsedMs
        }

        stopLocalElapsedTicker()

        // Count text is computed from the frozen elapsed time, so the displayed total matches the
        // value stored below.
        val pendingFrozenCountText = computeFinalCountText(
            curUi = curUi,
            elapsedMs = frozenElapsedMs,
            bar1Based = mem.bar1Based,
            baseTimeMs = mem.baseCountTimeMs,
            baseBars = mem.baseCountBars
        )

        // Other PlaybackMem fields, including bar and beat positions, carry over unchanged through
        // copy.
        playbackLocalMem.value = mem.copy(
            isPlaying = false,
            isStopping = true,
            elapsedMs = frozenElapsedMs,
            countText = pendingFrozenCountText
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
            // Falls back to a per-level key, so every WARN from this class without its own key
            // shares one throttling state.
            val key = logOpts.key ?: "MetronomeVM:${level.name}"
            val state = AppLog.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(nowMs))
            }
            val onceKey = logOpts.onceKey
            // A Set add returns false when the key is already present, so a once-keyed message is
            // emitted at most once.
            if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
            val everyNth = logOpts.everyNth
            // Only every Nth call passes: with N = 3 the counter lets through calls 3, 6, 9; N
            // below 1 is treated as 1.
            if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@run
            val sample = logOpts.sample ?: cfg.sampling[level]
            // A rate inside 0..1 passes with that probability; a rate outside that range disables
            // sampling.
            if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                ThreadLocalRandom.current().nextDouble() > sample
            ) return@run
            // Token bucket: an elapsed window refills tokens to burstAllow, and with burstAllow =
            // 5 the sixth call in one window is suppressed.
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                if (nowMs - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(nowMs)
                    state.tokens.set(cfg.burstAllow)
                }
                if (state.tokens.getAndDecrement() <= 0) {
                    // Undoes the decrement so an empty bucket stays at zero instead of drifting
                    // negative.
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return@run
                }
            }
            // Suppresses when the last emit for this key is too recent, otherwise when the same
            // text for this key was emitted within the dedup window.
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

        // Runs whether or not the log line was emitted.
        player.stop(reason)
    }

    private fun computeFinalCountText(
        curUi: MetronomeUiState,
        elapsedMs: Long,
        bar1Based: Int,
        baseTimeMs: Long,
        baseBars: Int
    ): String {
        return if (curUi.countMode == CountMode.TIME) {
            // Time mode adds the base time and elapsed ms, capped at the ceiling passed.
            formatHms(MetronomeCountLimits.satAddLong(baseTimeMs, elapsedMs, 3_599_999_000L))
        } else {
            // bar1Based names the bar in progress, so completed bars are one less: baseBars 10 and
            // bar1Based 4 give 13; bar 0 or 1 adds nothing.
            val barsPlayed = (bar1Based - 1).coerceAtLeast(0)
            MetronomeCountLimits.satAddInt(baseBars, barsPlayed, 999_999).toString()
        }
    }

    fun updateAutoRhythm(
        enabled: Boolean,
        mode: AutoMode,
        stepBpmBars: Int,
        stepBpmTime: Int,
        everyMs: Long,
        everyBars: Int
    ) {
        // Steps are kept within ±100 BPM, the interval within 0 to one hour minus one second, and
        // the bar count within 0..999.
        val safeBars = stepBpmBars.coerceIn(-100, 100)
        val safeTime = stepBpmTime.coerceIn(-100, 100)
        val safeEveryMs = everyMs.coerceIn(0L, 1000L * 60L * 60L - 1000L)
        val safeEveryBars = everyBars.coerceIn(0, 999)

        // The log records the clamped values, matching what is written to the store.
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

        // The edit runs asynchronously, so this method returns before the change is persisted.
        viewModelScope.launch {
            dataStore.edit { prefs ->
                updateAutoRhythmEdit(
                    prefs = prefs,
                    enabled = enabled,
                    mode = mode,
                    stepBpmBars = safeBars,
                    stepBpmTime = safeTime,
                    everyMs = safeEveryMs,
                    everyBars = safeEveryBars
                )
            }
        }
    }

    private fun setBpmInternal(newBpm: Int) {
        // newBpm is passed to setBpmEdit as given; this method applies no range check.
        viewModelScope.launch {
            dataStore.edit { prefs ->
                setBpmEdit(prefs, newBpm)
            }
        }
    }

    fun toggleCountMode() {
        // The next mode is derived from the current uiState value at call time, flipping between
        // the two modes.
        val curMode = uiState.value.countMode
        val nextMode = if (curMode == CountMode.BARS) CountMode.TIME else CountMode.BARS
        viewModelScope.launch {
            dataStore.edit { prefs ->
                toggleCountModeEdit(prefs, nextMode)
            }
        }
    }

    fun toggleAutoMode() {
        // Same flip as toggleCountMode, applied to the auto-rhythm mode.
        val cur = uiState.value.autoMode
        val next = if (cur == AutoMode.TIME) AutoMode.BARS else AutoMode.TIME
        viewModelScope.launch {
            dataStore.edit { prefs ->
                toggleAutoModeEdit(prefs, next)
            }
        }
    }

    fun updateAutoEveryBars(bars: Int) {
        // bars is written as given, without the 0..999 clamp that updateAutoRhythm applies.
        viewModelScope.launch {
            dataStore.edit { prefs ->
                updateAutoEveryBarsEdit(prefs, bars)
            }
        }
    }
}
