/*
 * Loads the settings presets screen's data and tracks its dialog and one-off events. refresh()
 * reads system and custom presets from a repository over the settings DataStore and maps them to
 * UI rows. It marks the custom preset that matches a snapshot of the current preferences and
 * publishes the result through a state flow. The request methods only switch the dialog state, and
 * each log call runs AppLog's throttling checks inline before emitting.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.SettingsPresetsRepository
import com.dormerex.NewTuner.logging.AppLog
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SettingsPresetsViewModel(app: Application) : AndroidViewModel(app) {

    private companion object {}

    /**
     * Records which list a confirm-apply dialog refers to: requestApplySystem passes SYSTEM and
     * requestApply passes CUSTOM, while the preset id stays the same string in both cases.
     */
    enum class PresetSource {
        SYSTEM,
        CUSTOM
    }

    /**
     * The repository and refresh() share this one store, so the preferences snapshot used for
     * matching comes from the same source the presets are read against.
     */
    private val prefsDataStore: DataStore<Preferences> = prefs.settingsStore(app)

    private val repo = SettingsPresetsRepository(prefsDataStore)

    /**
     * Replaced as a whole on success; the loading and failure paths use copy, so lists already on
     * screen stay while a refresh runs or after it fails.
     */
    private val _ui = MutableStateFlow(UiState())

    /**
     * Holds at most one dialog; every request method overwrites whatever dialog was set before.
     */
    private val _dialog = MutableStateFlow<DialogState>(DialogState.None)

    /**
     * Has no replay and no buffer, so a toast emitted while nothing collects is dropped, and with
     * collectors present emit waits until each one takes it.
     */
    private val _events = MutableSharedFlow<UiEvent>()

    /**
     * The system zone is attached because an Instant cannot be formatted with a local-date-time
     * pattern without one; in a UTC zone, createdAt 0 prints as 1970-01-01T00:00:00.
     */
    private val fmt = DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneId.systemDefault())

    @Volatile
    private var cachedPresets: List<SettingsPresetsRepository.SettingsPreset> = emptyList()

    @Volatile
    private var cachedSystemPresets: List<SettingsPresetsRepository.SettingsPreset> = emptyList()

    /**
     * Order matters: log, set loading, read system presets, read custom presets, snapshot
     * preferences, match, publish. A failure partway keeps any cache fields already assigned.
     */
    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            // Throttled log: once-key, every-nth, sampling, burst tokens, min interval and dedup checks.
            run<Unit> startLog@{
                // Kept as a lambda so the text is only built when the checks let the message
                // through or dedup needs to compare it.
                val message = { "refresh start" }
                val level = AppLog.Level.INFO
                val opts = AppLog.Opts()
                val cfg = AppLog.cfg
                // These exits run before any key state is created, so disabled or filtered logs
                // leave AppLog.states untouched.
                if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
                    !cfg.toggleProvider.enabled("PresetsVM", level)
                ) return@startLog
                val now = System.currentTimeMillis()
                // With no explicit key, every INFO log here shares the state "PresetsVM:INFO", so
                // the start and success logs throttle each other.
                val key = opts.key ?: "PresetsVM:${level.name}"
                val states: ConcurrentMap<String, AppLog.KeyState> = AppLog.states
                // putIfAbsent returns the state another thread stored first, so racing callers end
                // up counting against one shared state.
                val state = states[key] ?: run {
                    val created = AppLog.KeyState(
                        tokens = AtomicInteger(cfg.burstAllow),
                        windowStart = AtomicLong(now)
                    )
                    states.putIfAbsent(key, created) ?: created
                }
                val onceKey = opts.onceKey
                // A once-key that is already in the set means this message was emitted before, so
                // it is skipped.
                if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@startLog
                val everyNth = opts.everyNth
                // maxOf keeps the divisor at least 1; with everyNth = 3, the counter values 1 and
                // 2 skip and 3 emits.
                if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@startLog
                // A per-call sample overrides the per-level one, and values outside 0..1 disable
                // sampling; with 0.25, a draw of 0.6 drops the message.
                val sample = opts.sample ?: cfg.sampling[level]
                if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                    ThreadLocalRandom.current().nextDouble() > sample
                ) return@startLog
                // The tokens refill once a full window has passed; with burstAllow = 5, five
                // messages pass per window and the sixth is suppressed.
                if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                    if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                        state.windowStart.set(now)
                        state.tokens.set(cfg.burstAllow)
                    }
                    // getAndDecrement returned zero or less, so the bucket was empty; incrementing
                    // undoes this decrement so the count does not keep drifting below zero.
                    if (state.tokens.getAndDecrement() <= 0) {
                        state.tokens.incrementAndGet()
                        state.suppressed.incrementAndGet()
                        return@startLog
                    }
                }
                // Messages arriving sooner than the minimum interval after the last emit are only
                // counted as suppressed, never queued.
                val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                    state.suppressed.incrementAndGet()
                } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                    val text = message()
                    if (text == AppLog.lastMsgMap[key]) {
                        state.suppressed.incrementAndGet()
                    } else {
                        AppLog.emitWithState(level, "PresetsVM", opts, now, state, key, text)
                    }
                } else {
                    AppLog.emitWithState(level, "PresetsVM", opts, now, state, key, message())
                }
            }
            // Loading is set before any I/O; copy keeps the previous rows and error text visible
            // until the new result replaces them.
            _ui.value = _ui.value.copy(loading = true)
            runCatching {
                // The system list is read and cached first, so if the custom-list read fails,
                // cachedSystemPresets is already updated.
                val systemPresets = repo.listSystemPresets()
                cachedSystemPresets = systemPresets
                val systemItems = systemPresets.map { preset ->
                    SystemPresetItemUi(
                        id = preset.id,
                        name = preset.name,
                        subtitle = buildSystemSubtitle(preset.items)
                    )
                }

                val presets = repo.listPresets()
                cachedPresets = presets
                // first() takes one current snapshot instead of subscribing, so later preference
                // changes need another refresh to move the current marker.
                val snapshot = prefsDataStore.data.first()
                // May be null, as the success log's "-" fallback shows; in that case no row gets
                // isCurrent.
                val currentId = computeMatchedPresetId(presets, snapshot)
                val items = presets.map { p ->
                    PresetItemUi(
                        id = p.id,
                        name = p.name,
                        createdAt = p.createdAt,
                        createdText = "创建于 " + fmt.format(Instant.ofEpochMilli(p.createdAt)),
                        isCurrent = p.id == currentId
                    )
                }
                // A fresh state clears any earlier errorText and drops the loading flag in one
                // assignment.
                _ui.value = UiState(
                    loading = false,
                    errorText = null,
                    systemItems = systemItems,
                    items = items
                )
                // This log uses the same INFO key as the start log, so a minimum interval can
                // suppress it when it comes right after the start message.
                run<Unit> successLog@{
                    val message = {
                        "refresh success system=${systemItems.size} custom=${items.size} matchedId=${currentId ?: "-"}"
                    }
                    val level = AppLog.Level.INFO
                    val opts = AppLog.Opts()
                    val cfg = AppLog.cfg
                    if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
                        !cfg.toggleProvider.enabled("PresetsVM", level)
                    ) return@successLog
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "PresetsVM:${level.name}"
                    val states: ConcurrentMap<String, AppLog.KeyState> = AppLog.states
                    val state = states[key] ?: run {
                        val created = AppLog.KeyState(
                            tokens = AtomicInteger(cfg.burstAllow),
                            windowStart = AtomicLong(now)
                        )
                        states.putIfAbsent(key, created) ?: created
                    }
                    val onceKey = opts.onceKey
                    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@successLog
                    val everyNth = opts.everyNth
                    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@successLog
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample
                    ) return@successLog
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@successLog
                        }
                    }
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        val text = message()
                        if (text == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                        } else {
                            AppLog.emitWithState(level, "PresetsVM", opts, now, state, key, text)
                        }
                    } else {
                        AppLog.emitWithState(level, "PresetsVM", opts, now, state, key, message())
                    }
                }
            }.onFailure { e ->
                _ui.value = _ui.value.copy(loading = false, errorText = "读取预设失败：${e.message ?: "未知错误"}")
                // ERROR level gives this log its own "PresetsVM:ERROR" state, separate from the
                // INFO throttling, and the throwable travels in opts.
                run<Unit> errorLog@{
                    val message = { "refresh failed msg=${e.message ?: "unknown"}" }
                    val level = AppLog.Level.ERROR
                    val opts = AppLog.Opts(t = e)
                    val cfg = AppLog.cfg
                    if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
                        !cfg.toggleProvider.enabled("PresetsVM", level)
                    ) return@errorLog
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "PresetsVM:${level.name}"
                    val states: ConcurrentMap<String, AppLog.KeyState> = AppLog.states
                    val state = states[key] ?: run {
                        val created = AppLog.KeyState(
                            tokens = AtomicInteger(cfg.burstAllow),
                            windowStart = AtomicLong(now)
                        )
                        states.putIfAbsent(key, created) ?: created
                    }
                    val onceKey = opts.onceKey
                    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@errorLog
                    val everyNth = opts.everyNth
                    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@errorLog
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample
                    ) return@errorLog
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@errorLog
                        }
                    }
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        val text = message()
                        if (text == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                        } else {
                            AppLog.emitWithState(level, "PresetsVM", opts, now, state, key, text)
                        }
                    } else {
                        AppLog.emitWithState(level, "PresetsVM", opts, now, state, key, message())
                    }
                }
                // The toast goes out after the state already shows the error text, so the message
                // still appears on screen even when no collector takes the event.
                _events.emit(UiEvent.Toast("读取预设失败：${e.message ?: "未知错误"}"))
            }
        }
    }

    /**
     * Replaces any confirm dialog that was open before.
     */
    fun openCreateDialog() {
        _dialog.value = DialogState.Create
    }

    /**
     * Only records the request; nothing is applied until the dialog is handled.
     */
    fun requestApply(presetId: String) {
        _dialog.value = DialogState.ConfirmApply(PresetSource.CUSTOM, presetId)
    }

    fun requestApplySystem(presetId: String) {
        _dialog.value = DialogState.ConfirmApply(PresetSource.SYSTEM, presetId)
    }

}
