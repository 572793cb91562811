/*
 * Builds and keeps the tuner screen's UI state inside an AndroidViewModel. At construction,
 * _uiState is seeded either from GlobalState.preloadedSettings or, when those are absent, from a
 * blocking read of the app DataStore. In both cases the title note is C4 shifted by the negated
 * transpose amount and rendered in the chosen notation. attachContext then starts coroutines that
 * copy each setting flow into _uiState, and it does this once per instance. attachContext and
 * onRefTonePlayToggled both log through the same inline AppLog gate, which checks once-keys,
 * every-Nth counting, sampling, a burst token bucket, a minimum interval and message deduplication
 * before emitting.
 */
package com.dormerex.NewTuner.ui.tuner

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.GlobalState
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.TunerMidStyle
import com.dormerex.NewTuner.data.TunerUiState
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.services.NotationKey
import com.dormerex.NewTuner.services.getDisplayNote
import com.dormerex.NewTuner.services.parseNotationKey
import com.dormerex.NewTuner.utils.NoteUtils
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class TunerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Seeded during construction by buildInitialUiState, so any blocking DataStore read happens on
     * the thread that creates the ViewModel.
     */
    private val _uiState = MutableStateFlow<TunerUiState>(buildInitialUiState())
    private val _midStyle: MutableStateFlow<TunerMidStyle> = MutableStateFlow(initMidStyle())

    /**
     * Returns the first TunerUiState. Preloaded settings take priority; the DataStore is read only
     * when GlobalState.preloadedSettings is null.
     */
    private fun buildInitialUiState(): TunerUiState {
        // C4 is both the starting stable note and the base pitch from which the displayed title is
        // derived.
        val defaultStableNote = "C"
        val defaultStableOct = 4
        // Without preloaded settings, read the stored preferences synchronously
        val pre = GlobalState.preloadedSettings ?: return runBlocking {
            // first() suspends until the DataStore emits its current preferences, and runBlocking
            // holds the calling thread until that happens.
            val prefs = getApplication<Application>().appDataStore.data.first()
            val notationKeyStr = prefs[PrefKeys.NOTATION] ?: NotationKey.EN.toString()
            // Missing keys fall back to fixed defaults, for example an A4 of 440 Hz and a
            // transpose of 0 semitones.
            val a4             = prefs[PrefKeys.A4_HZ] ?: 440
            val transposeSemi  = prefs[PrefKeys.TRANSPOSE_SEMITONES] ?: 0
            val waveform       = prefs[PrefKeys.WAVEFORM] ?: "正弦波"
            val refToneEngine  = prefs[PrefKeys.REF_TONE_ENGINE] ?: "自动"
            val temperament    = prefs[PrefKeys.TEMPERAMENT] ?: "十二平均律"
            // When no separate temperament name is stored, the temperament type value is reused as
            // the name.
            val temperamentName = prefs[PrefKeys.TEMPERAMENT_NAME] ?: temperament
            val refPitchMode   = prefs[PrefKeys.REF_PITCH_MODE] ?: "固定音高"
            val initNotationKey = parseNotationKey(notationKeyStr)
            // The transpose is negated before shifting. A stored transpose of 2 passes -2, so the
            // title shows the written note two semitones below C4, and that note's octave becomes
            // the numeric octave in the state.
            val noteNumeric = NoteUtils.transposeNoteOctave(defaultStableNote, defaultStableOct, -transposeSemi)
            val rawNote = getDisplayNote(noteNumeric.note, initNotationKey)
            val (initNote, initOct) = splitDisplayForTitle(rawNote)
            // Only a missing instrument key falls back to the default here; the preloaded branch
            // also replaces blank names.
            val appName = prefs[PrefKeys.CURRENT_INSTRUMENT] ?: "吉他"
            TunerUiState(
                initNote, initOct, noteNumeric.octave,
                currentNote = initNote, currentOct = initOct, currentOctInt = noteNumeric.octave,
                notationKey = initNotationKey,
                selectedWaveform = waveform,
                refToneEngine = refToneEngine,
                refPitchMode = refPitchMode,
                a4 = a4, transposeSemitones = transposeSemi,
                temperamentTypeStored = temperament, temperamentNameStored = temperamentName,
                stableNote = defaultStableNote, stableOct = defaultStableOct,
                lastStableNote = defaultStableNote, lastStableOct = defaultStableOct,
                currentInstrument = appName,
                showTamburoOverlay = false, tamburoOverlayData = null, tamburoOverlayTitle = null,
            )
        }
        // The preloaded branch repeats the same C4-minus-transpose derivation, but it takes its
        // labels from the preloaded object instead of DataStore keys.
        val notationKey = parseNotationKey(pre.notationLabel)
        val transpose   = pre.transposeSemitones
        val numericNote = NoteUtils.transposeNoteOctave("C", 4, -transpose)
        val rawNote     = getDisplayNote(numericNote.note, notationKey)
        val (initNote, initOct) = splitDisplayForTitle(rawNote)
        // Null, empty or whitespace-only instrument names all fall back to the default label.
        val appName     = pre.currentInstrument?.takeIf { it.isNotBlank() } ?: "吉他"
        return TunerUiState(
            initNote, initOct, numericNote.octave,
            currentNote = initNote, currentOct = initOct, currentOctInt = numericNote.octave,
            notationKey = notationKey,
            selectedWaveform = pre.waveformLabel,
            refToneEngine = pre.refToneEngineLabel,
            a4 = pre.a4Hz, transposeSemitones = transpose,
            temperamentTypeStored = pre.temperamentLabel, temperamentNameStored = pre.temperamentLabel,
            stableNote = "C", stableOct = 4,
            lastStableNote = "C", lastStableOct = 4,
            currentInstrument = appName,
            showTamburoOverlay = false, tamburoOverlayData = null, tamburoOverlayTitle = null,
        )
    }

    /**
     * Starts one collector per settings flow so that later changes reach _uiState. It also logs
     * the binding through the AppLog gate.
     */
    fun attachContext(appContext: Context) {
        // The guard stops a second call from launching duplicate collectors, which would otherwise
        // apply every update twice.
        if (notationAttached) return
        notationAttached = true

        val log = AppLog
        val level = AppLog.Level.INFO
        val opts = AppLog.Opts(onceKey = "attachContext")
        val cfg = log.cfg
        // Rate-limited, deduplicated log entry
        run logBlock@{
            // Logging runs only when it is enabled globally, INFO meets the configured minimum
            // priority, and the toggle provider allows the "TunerVM" tag.
            if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("TunerVM", level)) {
                val now = System.currentTimeMillis()
                val key = opts.key ?: "TunerVM:${level.name}"
                // Each log key has its own KeyState holding counters and timestamps. It is created
                // on first use with a full burst allowance and a window that starts now.
                val state = log.states.getOrPut(key) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                val onceKey = opts.onceKey
                // The once-key "attachContext" lets this message pass only when add reports the
                // key as new, so later instances skip it.
                if (onceKey == null || AppLog.onceKeys.add(onceKey)) {
                    val everyNth = opts.everyNth
                    // With everyNth = 3, the counter values 1 and 2 return early and 3 emits, so
                    // one call in three gets through.
                    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) {
                        return@logBlock
                    }
                    val sample = opts.sample ?: cfg.sampling[level]
                    // A missing or out-of-range sample rate lets every call through. A rate of
                    // 0.25 passes when the random draw is at most 0.25.
                    if (sample == null || sample !in 0.0..1.0 || ThreadLocalRandom.current().nextDouble() <= sample) {
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            // Once the burst window has elapsed, the window restarts and the
                            // tokens refill to burstAllow.
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            // With burstAllow = 3, the first three calls in a window take tokens
                            // 3, 2 and 1. The fourth sees 0, puts the token back so the count
                            // never goes negative, and is counted as suppressed.
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@logBlock
                            }
                        }
                        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        // Calls inside the minimum interval since state.lastTs are only counted as
                        // suppressed. Otherwise the dedup check or a plain emit follows.
                        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            // Inside the dedup window, the text is dropped if it matches the last
                            // message recorded for this key.
                            if ("attachContext bound" == log.lastMsgMap[key]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                log.emitWithState(level, "TunerVM", opts, now, state, key, "attachContext bound")
                            }
                        } else {
                            log.emitWithState(level, "TunerVM", opts, now, state, key, "attachContext bound")
                        }
                    }
                }
            }
        }

        // The title is rebuilt only when the notation key emits, using the transposeSemitones
        // already in the state at that moment.
        viewModelScope.launch { _notationKey.collect { key -> _uiState.update { state -> val noteNumeric = NoteUtils.transposeNoteOctave("C", 4, -state.transposeSemitones); val rawNote = getDisplayNote(noteNumeric.note, key); val (title, titleOct) = splitDisplayForTitle(rawNote); state.copy(currentNoteTitle = title, currentOctTitle = titleOct, notationKey = key, currentNote = title, currentOct = titleOct) } } }
        viewModelScope.launch { _a4.collect { a4 -> _uiState.update { it.copy(a4 = a4) } } }
        viewModelScope.launch { _transposeSemitones.collect { transposeSemi -> _uiState.update { it.copy(transposeSemitones = transposeSemi) } } }
        // This when is an expression over the enum, so adding a new style breaks compilation until
        // it is mapped to an index.
        viewModelScope.launch { _midStyle.collect { mid -> _uiState.update { it.copy(lottieStyleIndex = when (mid) { TunerMidStyle.SEGMENTED -> 0; TunerMidStyle.DONUT -> 1; TunerMidStyle.WAVE -> 2 }) } } }
        viewModelScope.launch { _showTestButton.collect { show -> _uiState.update { it.copy(showTestButton = show) } } }
        viewModelScope.launch { _keepScreenOn.collect { keep -> _uiState.update { it.copy(keepScreenOn = keep) } } }
        viewModelScope.launch { _showScaleButtons.collect { show -> _uiState.update { it.copy(showScaleButtons = show) } } }
        viewModelScope.launch { _showClearButton.collect { show -> _uiState.update { it.copy(showClearButton = show) } } }
        viewModelScope.launch { _toneHighSensitivity.collect { hi -> _uiState.update { it.copy(toneHighSensitivity = hi) } } }
        viewModelScope.launch { _maxRecordings.collect { m -> _uiState.update { it.copy(maxRecordings = m) } } }
        viewModelScope.launch { _receiverArrivalToggles.collect { toggles -> _uiState.update { it.copy(receiverArrivalToggles = toggles) } } }
        viewModelScope.launch { _useNoise.collect { useNoise -> _uiState.update { it.copy(useNoise = useNoise) } } }
        viewModelScope.launch { _useBeep.collect { useBeep -> _uiState.update { it.copy(playBeepOnStable = useBeep) } } }
        viewModelScope.launch { _beepOnA4.collect { onA4 -> _uiState.update { it.copy(beepOnA4 = onA4) } } }
        viewModelScope.launch { _frontEndAgcEnabled.collect { agc -> _uiState.update { it.copy(frontEndAgcEnabled = agc) } } }
        viewModelScope.launch { _frontEndGainDb.collect { db -> _uiState.update { it.copy(frontEndGainDb = db) } } }
        viewModelScope.launch { _currentInstrument.collect { name -> _uiState.update { it.copy(currentInstrument = name) } } }
        viewModelScope.launch { _hfBuiltInName.collect { name -> _uiState.update { it.copy(hfBuiltInName = name) } } }
    }

    /**
     * Set only by attachContext and never reset, so the collectors are launched at most once for
     * the ViewModel's lifetime.
     */
    private var notationAttached = false

    /**
     * Updates the playing flag first, so the state changes even when the log entry is later
     * suppressed.
     */
    fun onRefTonePlayToggled(isPlaying: Boolean) {
        _uiState.update { it.copy(isRefTonePlaying = isPlaying) }
        val log = AppLog
        // A fixed key keeps all toggle logs in one KeyState, and the 500 ms minimum interval
        // limits how often they are written.
        val opts = AppLog.Opts(key = "ref_tone_toggle", minIntervalMs = 500L)
        val level = AppLog.Level.INFO
        val cfg = log.cfg
        // Rate-limited, deduplicated log entry
        if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("TunerVM", level)) {
            val now = System.currentTimeMillis()
            val key = opts.key ?: "TunerVM:${level.name}"
            val state = log.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            if (onceKey == null || AppLog.onceKeys.add(onceKey)) {
                val everyNth = opts.everyNth
                if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) {
                    return
                }
                val sample = opts.sample ?: cfg.sampling[level]
                if (sample == null || sample !in 0.0..1.0 || ThreadLocalRandom.current().nextDouble() <= sample) {
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        // This is the same token bucket as in attachContext. Here an empty bucket
                        // returns from the whole method, which is safe because the state update
                        // has already been made.
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return
                        }
                    }
                    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    // If lastTs is 1000 and now is 1300, only 300 ms have passed, which is under
                    // 500, so the entry is suppressed.
                    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                        state.suppressed.incrementAndGet()
                        return
                    }
                    // The message includes the flag, so alternating true and false toggles are
                    // never treated as duplicates of each other.
                    if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        val message = "Ref tone playing = $isPlaying"
                        if (message == log.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                            return
                        }
                        log.emitWithState(level, "TunerVM", opts, now, state, key, message)
                        return
                    }
                    // Reached when dedup is off or the dedup window has passed; the message is
                    // then emitted without comparing it to the last one.
                    log.emitWithState(level, "TunerVM", opts, now, state, key, "Ref tone playing = $isPlaying")
                }
            }
        }
    }

}
