/*
 * Turns pitch frames from PitchDetectionService into tuner UI state kept in one MutableStateFlow,
 * and starts the native audio engine. Each frame from the service callback first publishes the raw
 * frequency. frequencyToPitch then converts it, and onPitchDetected runs it through level and
 * cents low-pass filters, a note stabilizer and status hysteresis, all held in fields that carry
 * state from frame to frame. The computed fields are merged into the latest state with update, and
 * only after that is the measurement passed to onPitchMeasured. Start-up events are logged through
 * AppLog with inline rate limiting: once-keys, every-Nth, sampling, a burst token bucket, a
 * minimum interval and message dedup.
 */
package com.dormerex.NewTuner.ui.tuner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.services.PitchDetectionService
import com.dormerex.NewTuner.services.getDisplayNote
import com.dormerex.NewTuner.utils.NoteUtils
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The filter, stabilizer and hysteresis fields keep state between calls, so each onPitchDetected
 * result depends on the frames that came before it.
 */
class TunerViewModel(application: Application) : AndroidViewModel(application) {
    // =========================================================
    // [Real-time detection] StateFlow for the real-time UI
    // =========================================================
    internal val _uiState = MutableStateFlow(buildInitialUiState())

    // [Audio Engine Readiness]
    private val _audioEngineReady = MutableStateFlow(false)

    /**
     * Read-only view of the readiness flag; startAudioEngine sets it true on success and false on
     * failure, and returns early while it is already true.
     */
    val audioEngineReady: StateFlow<Boolean> = _audioEngineReady

    /**
     * Started from startPitchDetection; its callback turns each frequency into note, octave and
     * cents and feeds onPitchDetected.
     */
    private val pitchDetectionService = PitchDetectionService()

    // smoothing / hysteresis state — TunerViewModel 的算法状态（非 UI 数据）
    private val centsLp = OnePoleLowpass(cutoffHz = 3f, sampleRateHz = DETECTOR_FPS)
    /**
     * Both filters are built for DETECTOR_FPS, one update per frame; the 1.5 Hz cutoff here is
     * half the 3 Hz of the cents filter above, so the smoothed level follows changes more slowly
     * than the cents.
     */
    private val levelLp = OnePoleLowpass(cutoffHz = 1.5f, sampleRateHz = DETECTOR_FPS)
    /**
     * offer is called once per valid frame, and its true result is the only thing that replaces
     * stableNote and stableOctave with the raw note.
     */
    private val stabilizer = NoteStabilizer(sampleRateHz = DETECTOR_FPS, inMs = ENTER_STABLE_MS, outMs = EXIT_STABLE_MS)
    /**
     * Fed the smoothed residual cents once per valid frame, always with true as its second
     * argument here.
     */
    private val statusHz = StatusHysteresis(sampleRateHz = DETECTOR_FPS, inMs = STATUS_IN_MS, outMs = STATUS_OUT_MS)


    // 核心方法：由 PitchDetectionService 回调，级联更新 cents/信号/音名/状态
    fun onPitchDetected(note: String, octave: Int, cents: Float, level: Float) {
        // Label and cents handed to onPitchMeasured once the state update has gone through
        var displayLabel: String? = null
        // Both stay null unless the frame has a pitch and enough level; the update step below uses
        // a null label to pick the level-only merge.
        var measuredCents: Float? = null
        // The block below runs the level and cents filters, the stabilizer and the status
        // hysteresis once per frame, and its result is applied to the latest state afterwards.
        // The display label and cents are only captured here and reported after the update.
        val state = _uiState.value
        // next is built from a snapshot, and only the fields listed in the update below reach the
        // live state, so other fields copied into next have no effect.
        val next = run {
            // 1) Smoothing and calculations
            val levelSmooth = levelLp.update(level.coerceIn(0f, 1f))
            // A note of "-" or exactly -100 cents marks a frame without a pitch.
            val isValidFrame = (note != "-" && cents != -100f)

            // The negated comparison also rejects a NaN level, because every comparison with NaN
            // is false. On these frames centsLp, the stabilizer and statusHz are not advanced, so
            // they resume from their old state when pitch returns.
            if (!isValidFrame || !(levelSmooth >= 0.02f)) {
                // Too quiet or no pitch: only the signal level is refreshed
                state.copy(level = levelSmooth, levelSmooth = levelSmooth)
            } else {
                // Zero-point calibration calculation
                val temperamentLabel = state.temperamentLabel
                val centsOffsets = state.centsOffsets
                val t = state.transposeSemitones

                // Only for the two temperament labels compared here is a per-note offset from
                // centsOffsets subtracted; any other label passes the raw cents through unchanged.
                val residualCents = if (temperamentLabel == "\u56fa\u5b9a\u97f3\u5206" || temperamentLabel == "\u76f8\u5bf9\u97f3\u5206") {
                    // For the second label the offset is looked up by the note transposed back by
                    // transposeSemitones, and for the first by the detected note as it is.
                    val noteForOffset = if (temperamentLabel == "\u76f8\u5bf9\u97f3\u5206")
                        NoteUtils.transposeNoteOctave(note, octave, -t).note
                    else
                        note
                    val idx = NoteUtils.nameToIndex(noteForOffset)
                    // An index outside the list gives null from getOrNull, and the offset falls
                    // back to 0. Example: cents 12 with an offset of 5 leaves a residual of 7.
                    val off = centsOffsets.getOrNull(idx) ?: 0f
                    cents - off
                } else {
                    cents
                }

                // Apply low-pass filter
                val cSmooth = centsLp.update(residualCents)

                // Note stabilization
                val changed = stabilizer.offer(note, octave)
                // Until the stabilizer reports a change, the previous stable note and octave are
                // kept, so a short stray note does not move the displayed note.
                val stableNote = if (changed) note else state.stableNote
                val stableOct = if (changed) octave else state.stableOctave

                // Stability duration counter
                val count = if (note == state.lastRawNote && octave == state.lastRawOctave)
                    (state.noteStableCount + 1).coerceAtMost(1000) else 1

                // Status Hysteresis
                val statusNow = statusHz.next(cSmooth, true)

                // Label of the stable note in the current transposition and notation
                val displayOct = NoteUtils.transposeNoteOctave(stableNote, stableOct, -t)
                // Built from the stable note, not the raw one, transposed by -t and spelled in the
                // state's notationMode, with the octave number appended.
                displayLabel = getDisplayNote(displayOct.note, state.notationMode) + displayOct.octave
                measuredCents = cSmooth
                // Runs inside the computation, before the new state is applied, unlike
                // onPitchMeasured.
                scheduleTextUpdates(stableNote, stableOct, cSmooth)

                // [Target frequency calculation] Pre-calculate ideal frequency here
                val idealFreq = computeIdealFreqHz(stableNote, stableOct, state.a4Hz, temperamentLabel, centsOffsets, t)

                // noteStableCount counts consecutive frames with the same raw note and octave,
                // starting again at 1 on a change and capped at 1000. An ideal frequency that is
                // NaN, infinite or not above zero is stored as 0.
                state.copy(
                    cents = cSmooth, level = levelSmooth,
                    statusHysteresis = statusNow, displayedStatusDesc = state.displayedStatusDesc,
                    centsResidualSmoothed = cSmooth, levelSmooth = levelSmooth,
                    stableNote = stableNote, stableOctave = stableOct,
                    lastRawNote = note, lastRawOctave = octave, noteStableCount = count,
                    idealFreqHz = idealFreq.takeIf { it.isFinite() && it > 0 } ?: 0f // Safe write
                )
            }
        }
        // Apply the computed fields to the latest state so that concurrent changes are kept
        _uiState.update { cur ->
            if (displayLabel == null) cur.copy(level = next.level, levelSmooth = next.levelSmooth)
            else cur.copy(
                cents = next.cents, level = next.level,
                statusHysteresis = next.statusHysteresis,
                centsResidualSmoothed = next.centsResidualSmoothed, levelSmooth = next.levelSmooth,
                stableNote = next.stableNote, stableOctave = next.stableOctave,
                lastRawNote = next.lastRawNote, lastRawOctave = next.lastRawOctave, noteStableCount = next.noteStableCount,
                idealFreqHz = next.idealFreqHz
            )
        }
        // Report the measurement after the state update has been applied
        val label = displayLabel
        val centsForLog = measuredCents
        // Only frames that passed the level and pitch gate produce a report.
        if (label != null && centsForLog != null) {
            // The timestamp is wall-clock milliseconds taken at report time, after the state
            // update.
            onPitchMeasured(System.currentTimeMillis(), centsForLog, label)
        }
    }

    /**
     * Set true only in startPitchDetection, before the service is started.
     */
    private var isPitchRunning = false

    fun startPitchDetection() {
        // Prevent duplicate starts: the detection loop should only be started once.
        if (isPitchRunning) return
        isPitchRunning = true

        // Rate-limited log of the start (key "pitch_start", at most once per 1000 ms)
        val log = AppLog
        // Every start log shares the key pitch_start, and a second one within 1000 ms of the last
        // is counted as suppressed.
        val opts = AppLog.Opts(key = "pitch_start", minIntervalMs = 1000L)
        val level = AppLog.Level.INFO
        val cfg = log.cfg
        run logging@{
            // Checks, in order, the global switch, the minimum level and the per-tag toggle for
            // TunerVM.
            if (!(cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("TunerVM", level))) return@logging
            val now = System.currentTimeMillis()
            val key = opts.key ?: "TunerVM:${level.name}"
            // A new key state starts with a full bucket of burstAllow tokens and a window that
            // begins now.
            val state = log.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            // add returns false for a once-key already seen, so such a message is dropped for
            // good.
            if (onceKey != null && !log.onceKeys.add(onceKey)) return@logging
            val everyNth = opts.everyNth
            // With everyNth 3, only calls 3, 6, 9 and so on pass; maxOf keeps a zero or negative
            // value from dividing by zero.
            if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@logging
            val sample = opts.sample ?: cfg.sampling[level]
            // With a sample of 0.25, a frame is dropped when the random draw exceeds 0.25, about
            // three times in four; values outside 0..1 are ignored.
            if (sample != null && sample in 0.0..1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@logging
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                // Once the burst window has elapsed, it restarts at now and the bucket is
                // refilled.
                if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(now)
                    state.tokens.set(cfg.burstAllow)
                }
                // With burstAllow 3, the tokens go 3, 2, 1, 0; the fourth call reads 0 and is
                // suppressed, and the increment puts the bucket back to 0 instead of leaving it
                // negative.
                if (state.tokens.getAndDecrement() <= 0) {
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return@logging
                }
            }
            val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            // Passes only if the minimum interval since lastTs has elapsed, and the same text was
            // not the last message under this key within dedupWindowMs; a rejection increments
            // suppressed rather than dropping silently.
            if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                state.suppressed.incrementAndGet()
            } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                log.lastMsgMap[key] == "Pitch detection START"
            ) {
                state.suppressed.incrementAndGet()
            } else {
                // The same now and key state used for the checks are handed to the emitter.
                log.emitWithState(level, "TunerVM", opts, now, state, key, "Pitch detection START")
            }
        }

        // The callback converts frequency and level to Float before using them.
        pitchDetectionService.start(
            { freq, lvl ->
                val freqF = freq.toFloat()
                // Publish the detected frequency (non-finite or non-positive values become 0)
                _uiState.update { state ->
                    state.copy(detectedFreqHz = freqF.takeIf { it.isFinite() && it > 0 } ?: 0f)
                }

                // detectedFreqHz is published in its own update before onPitchDetected runs, so
                // observers can briefly see the new frequency alongside the previous cents.
                val (note, octave, cents) = frequencyToPitch(freqF)
                onPitchDetected(note, octave, cents, lvl.toFloat())
            },
            3,
            500L,
            2.0f,
            true
        )
    }

    suspend fun startAudioEngine(): Boolean {
        // Fast path that skips the dispatcher switch once the engine is ready.
        if (_audioEngineReady.value) return true
        return withContext(Dispatchers.Default) {
            try {
                NativeBridge.startAudioEngine(48000, 2, 192)
                // The amplitude is set to 0 right after start, before readiness is reported.
                NativeBridge.setAmplitude(0f)
                // Readiness becomes true only after both native calls return without throwing.
                _audioEngineReady.value = true // Mark as ready

                val log = AppLog
                // Default Opts carry no key, so the key becomes AudioEngine:INFO, and the minimum
                // interval falls back to cfg.defaultMinIntervalMs.
                val opts = AppLog.Opts()
                val level = AppLog.Level.INFO
                val cfg = log.cfg
                run logging@{
                    if (!(cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("AudioEngine", level))) return@logging
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "AudioEngine:${level.name}"
                    val state = log.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    val onceKey = opts.onceKey
                    if (onceKey != null && !log.onceKeys.add(onceKey)) return@logging
                    val everyNth = opts.everyNth
                    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@logging
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample in 0.0..1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@logging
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
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                        log.lastMsgMap[key] == "Native audio engine started (ready=true)"
                    ) {
                        state.suppressed.incrementAndGet()
                    } else {
                        log.emitWithState(level, "AudioEngine", opts, now, state, key, "Native audio engine started (ready=true)")
                    }
                }
                true
            } catch (e: Throwable) {
                _audioEngineReady.value = false

                val log = AppLog
                // The caught throwable is attached to the log options, and the ERROR key
                // AudioEngine:ERROR has its own bucket, separate from the INFO one.
                val opts = AppLog.Opts(throwable = e)
                val level = AppLog.Level.ERROR
                val cfg = log.cfg
                run logging@{
                    if (!(cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("AudioEngine", level))) return@logging
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "AudioEngine:${level.name}"
                    val state = log.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    val onceKey = opts.onceKey
                    if (onceKey != null && !log.onceKeys.add(onceKey)) return@logging
                    val everyNth = opts.everyNth
                    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@logging
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample in 0.0..1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@logging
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
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                        log.lastMsgMap[key] == "Failed to start native audio engine"
                    ) {
                        state.suppressed.incrementAndGet()
                    } else {
                        log.emitWithState(level, "AudioEngine", opts, now, state, key, "Failed to start native audio engine")
                    }
                }
                // The failure is reported only through the false result and the log, never
                // rethrown.
                false
            }
        }
    }

}
