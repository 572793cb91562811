/*
 * Holds the metronome screen's playlist UI state and renames playlists off the main thread,
 * logging each step through a filtered log path. renamePlaylist trims and checks the name, marks
 * the playlist as current, runs the disk rename on the IO dispatcher, then either reloads
 * playlists and clears the current id or sets an error string. logPlaylist passes each line
 * through AppLog's config and per-key state before emitting it, counting suppressed lines.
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

class MetronomeViewModel(application: Application) : AndroidViewModel(application) {

    private val playlistMem: MutableStateFlow<PlaylistUiState> = MutableStateFlow(PlaylistUiState())

    fun renamePlaylist(id: String, newName: String) {
        val name = newName.trim()
        // Blank or whitespace-only names are dropped without any state change or log line.
        if (name.isEmpty()) return
        viewModelScope.launch {
            playlistMem.update { it.copy(currentPlaylistId = id, error = null) }
            logPlaylist(
                AppLog.Level.INFO, "Renaming playlist",
                AppLog.Opts(fields = mapOf("event" to "rename_start", "playlistId" to id))
            )
            // runCatching turns an exception from the disk rename into the onFailure branch
            // instead of letting it escape the coroutine.
            runCatching {
                withContext(Dispatchers.IO) { renamePlaylistOnDisk(getApplication(), id, name) }
            }.onSuccess {
                logPlaylist(
                    AppLog.Level.INFO, "Playlist renamed",
                    AppLog.Opts(fields = mapOf("event" to "rename_ok", "playlistId" to id))
                )
                loadPlaylists()
                playlistMem.update { it.copy(currentPlaylistId = null, error = null) }
            }.onFailure { e ->
                playlistMem.update { it.copy(currentPlaylistId = null, error = "重命名失败") }
                logPlaylist(
                    AppLog.Level.ERROR, "Failed to rename playlist",
                    AppLog.Opts(
                        fields = mapOf("event" to "rename_failed", "playlistId" to id),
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
        // The cheap checks run first: the global switch, the minimum level, and the per-tag toggle
        // for "MetronomePlaylist".
        if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
            !cfg.toggleProvider.enabled("MetronomePlaylist", level)
        ) return
        val now = System.currentTimeMillis()
        // With no explicit key, all lines of one level share one state, so every INFO line counts
        // against the same limits.
        val key = opts.key ?: "MetronomePlaylist:${level.name}"
        val state = log.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
        // With everyNth 3, only calls 3, 6, 9 pass; values below 1 are treated as 1.
        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return }
        val sample = opts.sample ?: cfg.sampling[level]
        // A sample outside 0..1 turns sampling off; 0.25 keeps roughly a quarter of lines.
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) return
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            // When the burst window has elapsed, the window restarts and tokens refill to
            // burstAllow, e.g. 5 lines per window.
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            if (state.tokens.getAndDecrement() <= 0) {
                // Undo the decrement so tokens do not keep falling below zero while suppressed.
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

    companion object {
        internal val DEFAULT_AUTO_MODE: AutoMode = AutoMode.SEQ_LOOP
    }
}
