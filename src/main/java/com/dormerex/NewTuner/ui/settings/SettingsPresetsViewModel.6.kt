/*
 * Backs the presets settings screen by loading the preset list from SettingsPresetsRepository off
 * the main thread into one UiState StateFlow, and reporting one-off outcomes such as toasts
 * through a separate events SharedFlow. Loading starts at construction and again after each
 * deletion, so the list follows the repository after every change. Deletion sets and clears a busy
 * message around the repository call, then triggers refresh. Its log lines pass through logEvent,
 * which applies AppLog's shared per-key rate state before emitting.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.SettingsPresetsRepository
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsPresetsViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "PresetsVM"
    }

    /**
     * Immutable snapshot; each change replaces it through copy, so fields a copy does not name
     * keep their previous values.
     */
    data class UiState(
        val isLoading: Boolean = false,
        val items: List<PresetListItem> = emptyList(),
        val loadError: String? = null,

        val applyDialogPresetId: String? = null,
        val deleteDialogPresetId: String? = null,
        val isBusy: Boolean = false,
        val busyMessage: String? = null,
    )

    sealed class UiEvent {
        data class Toast(val message: String) : UiEvent()
        data class Navigate(val route: String) : UiEvent()
    }

    private val repo = SettingsPresetsRepository(application)

    private val _ui = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _ui

    /**
     * With no replay and eight extra slots, tryEmit never suspends; an event is dropped when
     * nobody is collecting or the buffer is full.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<UiEvent> = _events

    init {
        refresh()
    }

    fun refresh() {
        LOGD(TAG) { "refresh() start" }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(isLoading = true, loadError = null)
            try {
                // Only the repository call runs on IO; the state writes before and after stay on
                // viewModelScope's main dispatcher.
                val list = withContext(Dispatchers.IO) { repo.listPresets() }
                _ui.value = _ui.value.copy(
                    isLoading = false,
                    items = list,
                    loadError = null
                )
                LOGD(TAG) { "refresh() success count=${list.size}" }
            } catch (e: Throwable) {
                LOG_E(TAG) { "refresh() failed msg=${e.message ?: "unknown"}" }
                // A failed load clears the old items rather than keeping them, so the screen shows
                // only the error text.
                _ui.value = _ui.value.copy(
                    isLoading = false,
                    items = emptyList(),
                    loadError = e.message ?: "Unknown error"
                )
            }
        }
    }

    fun deletePreset(presetId: String) {
        logEvent(AppLog.Level.INFO) { "deletePreset start presetId=$presetId" }
        // The whole body, including the StateFlow writes, runs on IO; refresh below starts its own
        // coroutine in viewModelScope.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _ui.value = _ui.value.copy(busyMessage = "正在删除…")
                val ok = repo.deletePreset(presetId)
                // A false result from the repository is reported as a missing file instead of
                // being thrown.
                if (!ok) {
                    logEvent(AppLog.Level.WARN) { "deletePreset file not found presetId=$presetId" }
                    _events.tryEmit(UiEvent.Toast("删除失败：文件不存在"))
                } else {
                    logEvent(AppLog.Level.INFO) { "deletePreset success presetId=$presetId" }
                    _events.tryEmit(UiEvent.Toast("已删除预设"))
                }
                _ui.value = _ui.value.copy(busyMessage = null)
                refresh()
            } catch (e: Throwable) {
                logEvent(AppLog.Level.ERROR, AppLog.Opts(throwable = e)) {
                    "deletePreset failed presetId=$presetId msg=${e.message ?: "unknown"}"
                }
                _events.tryEmit(UiEvent.Toast("删除失败：${e.message ?: "未知错误"}"))
                _ui.value = _ui.value.copy(busyMessage = null)
            }
        }
        // Runs as soon as the coroutine is launched, before the deletion finishes.
        dismissDialog()
    }

    // Logs under TAG through AppLog, honouring its once-keys, every-nth, sampling,
    // burst, minimum-interval and dedup rules; the message is built only when needed.
    private fun logEvent(level: AppLog.Level, opts: AppLog.Opts = AppLog.Opts(), message: () -> String) {
        val log = AppLog
        val cfg = log.cfg
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(TAG, level)) return
        val now = System.currentTimeMillis()
        // Without opts.key, all calls at one level share a state, e.g. every WARN here uses
        // "PresetsVM:WARN".
        val key = opts.key ?: "$TAG:${level.name}"
        val states: ConcurrentMap<String, AppLog.KeyState> = log.states
        // putIfAbsent keeps a single KeyState per key even when two threads create one at once; a
        // new state starts with burstAllow tokens.
        val state = states[key] ?: AppLog.KeyState(
            tokens = AtomicInteger(cfg.burstAllow),
            windowStart = AtomicLong(now)
        ).let { created -> states.putIfAbsent(key, created) ?: created }

        val onceKey = opts.onceKey
        if (onceKey != null && !log.onceKeys.add(onceKey)) return

        val everyNth = opts.everyNth
        // The counter grows on every call that reaches here; with everyNth=3, calls 3, 6 and 9
        // pass, and values below 1 act as 1.
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return

        val sample = opts.sample ?: cfg.sampling[level]
        // A rate outside 0..1 turns sampling off; with 0.25, about one call in four passes.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return

        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            // Once burstWindowMs has elapsed, the window restarts with burstAllow tokens; with
            // burstAllow=2, a third call inside one window is suppressed.
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            if (state.tokens.getAndDecrement() <= 0) {
                // Undoes the decrement so a suppressed call leaves the token count at zero instead
                // of driving it negative.
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }

        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // When this interval gate suppresses a call, the message lambda is never run.
        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            // Inside the dedup window the text is built to compare with the last text stored for
            // the key; identical text counts as suppressed.
            val text = message()
            if (text == log.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                log.emitWithState(level, TAG, opts, now, state, key, text)
            }
        } else {
            log.emitWithState(level, TAG, opts, now, state, key, message())
        }
    }

}
