/*
 * Saves the current metronome setup to a playlist under a user-supplied name. The work runs in a
 * coroutine on the view model's scope and does the file work on the IO dispatcher. Progress and
 * errors go to a playlist state flow that the UI can observe. The start, the success and the
 * failure each write a log entry through the same inline gate on AppLog's shared config and
 * per-key state.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends AndroidViewModel, so the Application is available to the save helper through this
 * instance.
 */
class MetronomeViewModel(
    application: Application
) : AndroidViewModel(application) {

    companion object {}

    /**
     * REST is one of the four accent kinds, alongside the three accented levels.
     */
    enum class BeatAccent { STRONG, SECONDARY, WEAK, REST }

    /**
     * Holds the playlist screen state. isSaving is true while a save is in flight, and error is
     * null unless the last save failed.
     */
    private val playlistMem = MutableStateFlow(PlaylistUiState())

    /**
     * Flattens the UI state into a PlaylistConfig. Accents are joined by commas using their enum
     * names, so [STRONG, WEAK] becomes "STRONG,WEAK". The auto mode and the subdivision are also
     * stored by name.
     */
    private fun MetronomeUiState.toPlaylistConfigSnapshot(): PlaylistConfig {
        return PlaylistConfig(
            beatAccents = beatAccents.joinToString(",") { it.name },
            bpm = bpm,
            timeSigNum = timeSigNum,
            timeSigDen = timeSigDen,
            autoEnabled = autoEnabled,
            autoMode = autoMode.name,
            autoEveryMs = autoEveryMs,
            autoEveryBars = autoEveryBars,
            autoStepBpmBars = autoStepBpmBars,
            autoStepBpmTime = autoStepBpmTime,
            beatSubdivision = beatSubdivision.name
        )
    }

    /**
     * Trims the name first. A name that is blank after trimming returns before any state change,
     * log entry or coroutine.
     */
    fun saveCurrentToPlaylist(name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            // isSaving is raised and any earlier error is cleared before any I/O, so the UI can
            // show progress at once.
            playlistMem.update { it.copy(isSaving = true, error = null) }
            // The millisecond timestamp is taken once, so the save call and all three log entries
            // carry the same playlistId.
            val playlistId = System.currentTimeMillis()
            // Log emission gated by config, once-keys, every-nth, sampling, burst limit, min interval and dedup
            run log@{
                val opts = AppLog.Opts(extra = mapOf("event" to "save_start", "playlistId" to playlistId.toString()))
                val level = AppLog.Level.INFO
                val cfg = AppLog.cfg
                // The entry is dropped unless logging is on, INFO meets the minimum level and the
                // toggle provider allows the "MetronomePlaylist" tag.
                if (!(cfg.enabled && level.pri >= cfg.minLevel.pri &&
                        cfg.toggleProvider.enabled("MetronomePlaylist", level))) return@log
                val now = System.currentTimeMillis()
                // opts.key is not set here, so the key is "MetronomePlaylist:INFO". The "Playlist
                // saved" entry uses the same key, so the two share one KeyState: counters, tokens
                // and timestamps.
                val key = opts.key ?: "MetronomePlaylist:${level.name}"
                val state = AppLog.states.getOrPut(key) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                // onceKeys.add returns false when the key was already present, so a once-key lets
                // only the first entry through.
                opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@log }
                // For everyNth = 3, counter values 1 and 2 are skipped and 3 passes. maxOf(1, it)
                // stops a zero or negative value from causing a division by zero.
                opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@log }
                val sample = opts.sample ?: cfg.sampling[level]
                // A sample of 0.25 lets about a quarter of entries through. A null value, or one
                // outside 0..1, turns sampling off.
                if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                    ThreadLocalRandom.current().nextDouble() > sample) return@log
                // Token bucket. With burstAllow = 3 and a 1000 ms window, three entries pass. The
                // fourth reads 0 from getAndDecrement, puts the token back and counts as
                // suppressed. Once the window is 1000 ms old, the tokens refill to 3.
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
                // Rate and repeat checks only count suppressions. An entry is dropped if it comes
                // sooner than minInterval after the last one for this key, or if it repeats the
                // last message for this key within dedupWindowMs.
                if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                    state.suppressed.incrementAndGet()
                } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                    AppLog.lastMsgMap[key] == message) {
                    state.suppressed.incrementAndGet()
                } else {
                    AppLog.emitWithState(level, "MetronomePlaylist", opts, now, state, key, message)
                }
            }
            // runCatching turns any exception from the IO block into a failure result, so the
            // coroutine still clears isSaving.
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // The helper gets this view model, the shared id and the trimmed name. Its
                    // result is used here only for its name.
                    saveCurrentToPlaylistResult(this@MetronomeViewModel, playlistId, trimmed)
                }
            }
            result.onSuccess { file ->
                run log@{
                    val opts = AppLog.Opts(extra = mapOf("event" to "save_ok", "playlistId" to playlistId.toString(),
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
                // The playlists are reloaded before isSaving is cleared, so the list request comes
                // before the saving state ends.
                loadPlaylists()
                playlistMem.update { it.copy(isSaving = false, error = null) }
            }.onFailure { e ->
                playlistMem.update { it.copy(isSaving = false, error = "保存失败") }
                run log@{
                    val opts = AppLog.Opts(throwable = e,
                        extra = mapOf("event" to "save_failed", "playlistId" to playlistId.toString()))
                    // ERROR uses the key "MetronomePlaylist:ERROR". Its throttle state is
                    // therefore separate from the two INFO entries, and the throwable is passed
                    // through opts.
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

}
