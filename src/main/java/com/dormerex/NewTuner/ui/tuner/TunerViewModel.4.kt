/*
 * Stops the native audio engine and pitch detection, converts a detected frequency into a note
 * name, octave and cents, and works out the ideal target frequency for the stable note so it can
 * be written into the UI state. The pitch math reads reference pitch, temperament, cents offsets
 * and transposition from the `_uiState` snapshot, and only `recomputeIdealFromState` writes back,
 * through `update`. Each action logs through the same gate over shared `AppLog` state: a once key,
 * an every-Nth counter, sampling, a burst token bucket, a minimum interval and duplicate
 * suppression, in that order.
 */
package com.dormerex.NewTuner.ui.tuner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.data.TunerUiState
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.services.PitchDetectionService
import com.dormerex.NewTuner.utils.NoteUtils
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class TunerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the reference pitch, stable note and octave, temperament label, cents offsets and
     * transposition that the pitch math reads, and receives `idealFreqHz`.
     */
    private val _uiState = MutableStateFlow(buildInitialUiState())

    private val pitchDetectionService: PitchDetectionService
    /**
     * Guards `stopPitchDetection` so that a repeated call returns before touching the service or
     * the log.
     */
    private var isPitchRunning = false
    /**
     * Set to false after a normal stop and also in the catch path, so it reads false even when the
     * native stop throws.
     */
    private val _audioEngineReady: MutableStateFlow<Boolean>

    fun stopAudioEngine() {
        try {
            NativeBridge.stopAudioEngineSafely()
            _audioEngineReady.value = false
            // Kept as a lambda so the text is built only if the gate lets the message through.
            val message = { "Native audio engine stopped (ready=false)" }
            val level = AppLog.Level.INFO
            val opts = AppLog.Opts()
            val cfg = AppLog.cfg
            // 日志限流：按 key 依次做 once、everyNth、采样、突发令牌、最小间隔与去重
            if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("AudioEngine", level)) {
                // With no explicit key, every INFO message from this tag shares the state
                // "AudioEngine:INFO", so they share one counter, token bucket and timestamps.
                val now = System.currentTimeMillis()
                val stateKey = opts.key ?: "AudioEngine:${level.name}"
                val state = AppLog.states.getOrPut(stateKey) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                val onceKey = opts.onceKey
                // The message passes only when there is no once key or `onceKeys.add` returns true
                // for it.
                if (onceKey == null || AppLog.onceKeys.add(onceKey)) {
                    val everyNth = opts.everyNth
                    // For example, with everyNth = 3 the counter values 1 and 2 are dropped and 3
                    // passes. `max(1, …)` turns 0 or negative values into modulus 1, so every call
                    // passes.
                    if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) {
                        return
                    }
                    val sample = opts.sample ?: cfg.sampling[level]
                    // A null, NaN or out-of-range sample never drops the message, because the
                    // negated comparisons are true for NaN. Otherwise it passes when the random
                    // draw in [0, 1) is at most the sample, so 0.25 lets about a quarter through.
                    if (sample == null || !(sample >= 0.0) || !(sample <= 1.0) ||
                        !(ThreadLocalRandom.current().nextDouble() > sample)
                    ) {
                        // When the window has run out, the bucket refills to burstAllow.
                        // `getAndDecrement` returns the old count, so with burstAllow = 5 five
                        // messages pass and the sixth sees 0. It restores the token and is counted
                        // as suppressed.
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
                        // A per-message interval overrides the configured default, and the elapsed
                        // time is measured from `state.lastTs`.
                        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                            state.suppressed.incrementAndGet()
                            return
                        }
                        // Inside the dedup window, text equal to the last text stored for this key
                        // is dropped. The lambda is evaluated once and reused for the emit.
                        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            val text = message()
                            if (text == AppLog.lastMsgMap[stateKey]) {
                                state.suppressed.incrementAndGet()
                                return
                            }
                            AppLog.emitWithState(level, "AudioEngine", opts, now, state, stateKey, text)
                            return
                        }
                        AppLog.emitWithState(level, "AudioEngine", opts, now, state, stateKey, message())
                        return
                    }
                }
            }
        } catch (e: Throwable) {
            // The ERROR entry carries the caught throwable in its options.
            val opts = AppLog.Opts(throwable = e)
            val level = AppLog.Level.ERROR
            val cfg = AppLog.cfg
            // The labeled block lets the gate's early exits leave only the logging. A plain
            // `return` would skip the flag reset after it.
            run logging@{
                if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("AudioEngine", level)) {
                    val now = System.currentTimeMillis()
                    val stateKey = opts.key ?: "AudioEngine:${level.name}"
                    val state = AppLog.states.getOrPut(stateKey) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    val onceKey = opts.onceKey
                    if (onceKey == null || AppLog.onceKeys.add(onceKey)) {
                        val everyNth = opts.everyNth
                        if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) {
                            return@logging
                        }
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample == null || !(sample >= 0.0) || !(sample <= 1.0) ||
                            !(ThreadLocalRandom.current().nextDouble() > sample)
                        ) {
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
                            val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                            if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                                state.suppressed.incrementAndGet()
                            } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                                // The failure text is a constant, so it is compared directly
                                // without building a lambda.
                                if ("Failed to stop native audio engine" == AppLog.lastMsgMap[stateKey]) {
                                    state.suppressed.incrementAndGet()
                                } else {
                                    AppLog.emitWithState(
                                        level, "AudioEngine", opts, now, state, stateKey,
                                        "Failed to stop native audio engine"
                                    )
                                }
                            } else {
                                AppLog.emitWithState(
                                    level, "AudioEngine", opts, now, state, stateKey,
                                    "Failed to stop native audio engine"
                                )
                            }
                        }
                    }
                }
            }
            _audioEngineReady.value = false
        }
    }

    fun stopPitchDetection() {
        if (!isPitchRunning) return
        // The flag is cleared before `stop()`, so if the service throws, a later call still
        // returns early.
        isPitchRunning = false
        pitchDetectionService.stop()
        val opts = AppLog.Opts("pitch_stop", 1000L)
        val level = AppLog.Level.INFO
        val cfg = AppLog.cfg
        if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("TunerVM", level)) {
            val now = System.currentTimeMillis()
            val stateKey = opts.key ?: "TunerVM:${level.name}"
            val state = AppLog.states.getOrPut(stateKey) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            if (onceKey == null || AppLog.onceKeys.add(onceKey)) {
                val everyNth = opts.everyNth
                if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) {
                    return
                }
                val sample = opts.sample ?: cfg.sampling[level]
                if (sample == null || !(sample >= 0.0) || !(sample <= 1.0) ||
                    !(ThreadLocalRandom.current().nextDouble() > sample)
                ) {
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
                        return
                    }
                    if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        if ("Pitch detection STOP" == AppLog.lastMsgMap[stateKey]) {
                            state.suppressed.incrementAndGet()
                            return
                        }
                        AppLog.emitWithState(level, "TunerVM", opts, now, state, stateKey, "Pitch detection STOP")
                        return
                    }
                    AppLog.emitWithState(level, "TunerVM", opts, now, state, stateKey, "Pitch detection STOP")
                }
            }
        }
    }


    // ===================== 音高/音分计算 =====================
    private fun frequencyToPitch(frequency: Float): Triple<String, Int, Float> {
        // Zero, negative, NaN or infinite input gives the placeholder ("-", 4, -100) instead of a
        // pitch.
        if (frequency <= 0f || !frequency.isFinite()) return Triple("-", 4, -100f)
        // 相对 A4 的 MIDI 音高（A4 = 69）
        val midi = ln((frequency.toDouble() / _uiState.value.a4Hz.coerceAtLeast(1)).coerceAtLeast(1e-9)) *
            12.0 / ln(2.0) + 69.0
        // For example, with a4Hz = 440, 440 Hz gives midi 69.0, which is index 9, octave 69/12 − 1
        // = 4 and 0 cents. 445 Hz gives midi ≈ 69.196, which is the same note and about +19.6
        // cents. Rounding keeps cents within ±50. `a4Hz` is floored at 1 and the ratio at 1e-9, so
        // `ln` never sees zero.
        val nearest = midi.roundToInt()
        // Adding 12 before the second modulo keeps the index in 0..11 even when `nearest` is
        // negative.
        val noteIndex = (nearest % 12 + 12) % 12
        val name = NoteUtils.internalNotes[noteIndex]
        return Triple(name, nearest / 12 - 1, ((midi - nearest) * 100.0).toFloat())
    }

    /**
     * Returns the pitch the stable note should have: its semitone distance from the A of octave 4
     * plus a temperament offset in cents, applied as a4Hz × 2^(semitones/12).
     */
    private fun computeIdealFreqHz(
        stableNote: String,
        stableOctave: Int,
        a4Hz: Int,
        temperamentLabel: String,
        centsOffsets: List<Float>,
        transposeSemitones: Int
    ): Float {
        // 音名无法识别时直接返回 0。
        val aIndex = NoteUtils.nameToIndex("A")
        // A name that is still unknown after normalizing makes the whole function return 0,
        // through a non-local return from `let`.
        val inClassIdx = NoteUtils.nameToIndex(NoteUtils.normalizeNoteName(stableNote)).let {
            if (it >= 0) it else return 0f
        }
        // With the first label, the offset is read by the sounding note's pitch class. With the
        // second, the note is first moved back by the transposition and the offset is read by that
        // note's class. Any other label, an index past the list or a missing note gives 0 cents.
        val centRaw = when (temperamentLabel) {
            "固定音分" -> centsOffsets.getOrNull(inClassIdx) ?: 0f
            "相对音分" -> {
                val nominal = NoteUtils.transposeNoteOctave(stableNote, stableOctave, -transposeSemitones)
                // An unknown nominal note becomes -1, and `getOrNull(-1)` is null, so the offset
                // falls back to 0.
                val idx = NoteUtils.nameToIndex(nominal.note).takeIf { it >= 0 } ?: -1
                centsOffsets.getOrNull(idx) ?: 0f
            }
            else -> 0f
        }
        val mappedOct = stableOctave - 4
        val k = mappedOct * 12 + (inClassIdx - aIndex)
        // For example, a note 3 semitones above A in octave 4 with a +10 cent offset gives semi =
        // 3.1, so 440 × 2^(3.1/12) ≈ 526.3 Hz.
        val semi = k + centRaw / 100f
        // `a4Hz` is not checked here, so the result can be non-finite or non-positive. The caller
        // cleans that up.
        return (a4Hz * 2.0.pow(semi / 12.0)).toFloat()
    }

    private fun recomputeIdealFromState() {
        // A single snapshot feeds the calculation and the log text, so both describe the same
        // inputs.
        val s = _uiState.value
        val rawIdeal = computeIdealFreqHz(
            stableNote = s.stableNote,
            stableOctave = s.stableOctave,
            a4Hz = s.a4Hz,
            temperamentLabel = s.temperamentLabel,
            centsOffsets = s.centsOffsets,
            transposeSemitones = s.transposeSemitones
        )
        val message = {
            "ideal recompute: stable=${s.stableNote}${s.stableOctave} " +
                    "a4=${s.a4Hz} temper=${s.temperamentLabel} transpose=${s.transposeSemitones} " +
                    "-> $rawIdeal"
        }
        val opts = AppLog.Opts("ideal_freq", 2000L)
        val level = AppLog.Level.DEBUG
        val cfg = AppLog.cfg
        // Labeled so that suppression leaves only the logging, and the state update below still
        // runs.
        run logging@{
            if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("TunerVM", level)) {
                val now = System.currentTimeMillis()
                val stateKey = opts.key ?: "TunerVM:${level.name}"
                val state = AppLog.states.getOrPut(stateKey) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                val onceKey = opts.onceKey
                if (onceKey == null || AppLog.onceKeys.add(onceKey)) {
                    val everyNth = opts.everyNth
                    if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) {
                        return@logging
                    }
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample == null || !(sample >= 0.0) || !(sample <= 1.0) ||
                        !(ThreadLocalRandom.current().nextDouble() > sample)
                    ) {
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
                        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            val text = message()
                            if (text == AppLog.lastMsgMap[stateKey]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                AppLog.emitWithState(level, "TunerVM", opts, now, state, stateKey, text)
                            }
                        } else {
                            AppLog.emitWithState(level, "TunerVM", opts, now, state, stateKey, message())
                        }
                    }
                }
            }
        }
        _uiState.update {
            // A NaN, infinite, zero or negative result is stored as 0, which is the same value
            // `computeIdealFreqHz` returns for an unknown note.
            val cleanIdeal =
                if (rawIdeal.isFinite() && rawIdeal > 0f) rawIdeal else 0f
            it.copy(idealFreqHz = cleanIdeal)
        }
    }


}
