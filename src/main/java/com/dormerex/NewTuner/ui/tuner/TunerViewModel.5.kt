/*
 * Holds the tuner screen state and reshapes it for display. Title text is built by transposing the
 * stable note by the negated transpose amount, converting it to the current notation and splitting
 * off any trailing sharp or flat. Layout code places note buttons on a circle sized from the
 * screen. A rolling window of clamped pitch points is kept for the graph. Clearing that history
 * emits a debug log only after passing a chain of gates: level, once-key, every-nth, sampling,
 * burst tokens, minimum interval and dedup.
 */
package com.dormerex.NewTuner.ui.tuner

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.LayoutParams
import com.dormerex.NewTuner.data.NoteButtonInfo
import com.dormerex.NewTuner.data.TunerUiState
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.services.getDisplayNote
import com.dormerex.NewTuner.ui.components.PitchPoint
import com.dormerex.NewTuner.utils.NoteUtils
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TunerViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * Replaced with a new list on every change instead of being mutated in place, so each change
     * sets a new flow value.
     */
    private var _pitchHistory: MutableStateFlow<List<PitchPoint>> = MutableStateFlow(emptyList())

    // 标题文本的延迟更新任务
    private var textUpdateJob: Job? = null

    private var firstTitlePrepared: Boolean = false

    private val _uiState = MutableStateFlow<TunerUiState>(buildInitialUiState())
    
    /**
     * These two limits are applied together in onPitchMeasured, and whichever removes more points
     * wins.
     */
    private var historyWindowMs: Long = 8_000L
    private var maxPoints: Int = 800

    // 取消上一次任务，并在协程中更新标题文本。
    private fun scheduleTextUpdates(stableNote: String, stableOctave: Int, cents: Float) {
        // Only the newest title job survives. Several calls within the 25 ms delay collapse into
        // the last one.
        textUpdateJob?.cancel()
        textUpdateJob = viewModelScope.launch {
            // 标题已准备好时略微延后更新
            if (firstTitlePrepared) {
                delay(25L)
            }

            // Transpose and notation are read after the delay, so they reflect the state at run
            // time rather than at scheduling.
            val transposeSemitones = _uiState.value.transposeSemitones
            val transposed = NoteUtils.transposeNoteOctave(
                stableNote,
                stableOctave,
                -transposeSemitones
            )
            val displayedNote = getDisplayNote(transposed.note, _uiState.value.notationMode)
            val (baseNote, accidental) = splitDisplayForTitle(displayedNote)
            val statusDesc = _uiState.value.displayedStatusDesc

            // Old and new display values are swapped in one atomic update, so the prev* fields
            // always hold the values this update replaced.
            _uiState.update { state ->
                state.copy(
                    displayBaseNote = baseNote,
                    displayAccidental = accidental,
                    displayOctave = transposed.octave,
                    // 旧的显示值保留到 prev* 字段
                    prevDisplayBaseNote = state.displayBaseNote,
                    prevDisplayAccidental = state.displayAccidental,
                    prevDisplayOctave = state.displayOctave,
                    displayedStatusDesc = statusDesc,
                    prevDisplayedStatusDesc = state.displayedStatusDesc
                )
            }
        }
    }

    /**
     * 立即根据当前稳定音名写入标题文本。
     */
    private fun scheduleTextUpdatesImmediate() {
        // Runs synchronously with no job or delay, takes the note from state rather than from
        // arguments, and leaves the status description untouched.
        val s = _uiState.value
        val t = NoteUtils.transposeNoteOctave(s.stableNote, s.stableOctave, -s.transposeSemitones)
        val displayed = getDisplayNote(t.note, s.notationMode)
        val (base, acc) = splitDisplayForTitle(displayed)
        _uiState.update { state ->
            state.copy(
                displayBaseNote = base,
                displayAccidental = acc,
                displayOctave = t.octave,
                prevDisplayBaseNote = state.displayBaseNote,
                prevDisplayAccidental = state.displayAccidental,
                prevDisplayOctave = state.displayOctave
            )
        }
    }

    /**
     * Only the last character is checked. "C♯" gives ("C", "♯") and "F" gives ("F", "").
     */
    private fun splitDisplayForTitle(note: String): Pair<String, String> {
        return when {
            note.endsWith("♯") -> note.dropLast(1) to "♯"
            note.endsWith("♭") -> note.dropLast(1) to "♭"
            else -> note to ""
        }
    }



    fun updateLayout(widthDp: Float, heightDp: Float) {
        // The diameter is the smaller of 90% of the width and half of (height − 50). For example,
        // width 400 and height 800 give min(360, 375) = 360.
        val outerDiameter = min(0.9f * widthDp, (heightDp - 50) * 0.5f)
        val noteButtonInfos = calculateNoteButtonInfos(outerDiameter)
        _uiState.update { state ->
            state.copy(
                layoutParams = LayoutParams(
                    outerCircleDiameter = outerDiameter.dp,
                    outerCircleButtonInfos = noteButtonInfos
                )
            )
        }
    }

    private fun calculateNoteButtonInfos(outerDiameter: Float): List<NoteButtonInfo> {
        // The buttons sit on 75% of the outer radius, so a diameter of 360 gives a radius of 135.
        val buttonRadius = (outerDiameter / 2f) * 0.75f
        return NoteUtils.getInternalNotes().mapIndexed { index, note ->
            // 每个音名间隔 30°，从 -90° 开始，换算为弧度
            val angle = (index * 30f - 90f) * 0.017453292f
            val x = cos(angle) * buttonRadius
            val y = sin(angle) * buttonRadius
            NoteButtonInfo(
                note = note,
                x = x,
                y = y,
                key = "note_${index}_${outerDiameter}_${buttonRadius}"
            )
        }
    }



    fun onPitchMeasured(timeMs: Long, cents: Float, noteLabel: String) {
        // Cents are clamped to ±50 before being stored.
        val clampedCentsValue = cents.coerceIn(-50f, 50f)

        // A point whose time equals the cutoff exactly is kept.
        val cutoffTime = timeMs - historyWindowMs
        val updatedPoints = _pitchHistory.value
            .asSequence()
            .filter { it.timeMs >= cutoffTime }
            .toMutableList()

        updatedPoints.add(PitchPoint(timeMs, clampedCentsValue, noteLabel))

        // The oldest points are trimmed once the list exceeds the cap. For example, 805 points
        // lose their first 5.
        if (updatedPoints.size > maxPoints) {
            updatedPoints.subList(0, updatedPoints.size - maxPoints).clear()
        }
        _pitchHistory.value = updatedPoints
    }

    fun clearPitchHistory(beforeMs: Long? = null) {
        // A null argument empties the history. A timestamp keeps only the points at or after it.
        _pitchHistory.value = beforeMs?.let { timestamp ->
            _pitchHistory.value.filter { it.timeMs >= timestamp }
        } ?: emptyList()

        val log = AppLog
        val opts = AppLog.Opts("pitch_history_clear", 2000L)
        val level = AppLog.Level.DEBUG
        val cfg = log.cfg
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("TunerVM", level)) {
            return
        }
        val now = System.currentTimeMillis()
        // The per-key throttle state falls back to "TunerVM:DEBUG" when opts has no key.
        val stateKey = opts.key ?: "TunerVM:${level.name}"
        val state = log.states.getOrPut(stateKey) {
            AppLog.KeyState(
                tokens = AtomicInteger(cfg.burstAllow),
                windowStart = AtomicLong(now)
            )
        }
        val onceKey = opts.onceKey
        // add returns false when the key is already present, so a once-key logs at most one time
        // per process set.
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) {
            return
        }
        val everyNth = opts.everyNth
        // The shared counter advances on each call, so only every nth call passes. max(1, …)
        // guards against zero.
        if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) {
            return
        }
        val sample = opts.sample ?: cfg.sampling[level]
        // Sampling applies only when the rate lies in [0, 1]. Any other rate disables it.
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) {
            return
        }
        // 突发限流：窗口到期后补满令牌
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // Once tokens run out, the increment undoes the decrement so the count does not sink
            // further. With burstAllow 3, three logs pass per window.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }
        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
            state.suppressed.incrementAndGet()
            return
        }
        val message = "Pitch history cleared before=${beforeMs}"
        // 去重窗口内相同消息不再输出
        if (cfg.dedupWindowMs > 0L &&
            now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
            message == log.lastMsgMap[stateKey]
        ) {
            state.suppressed.incrementAndGet()
            return
        }
        log.emitWithState(level, "TunerVM", opts, now, state, stateKey, message)
    }

    // === 热力图 ===
    private var heatmapBitmap: StateFlow<Bitmap?> = MutableStateFlow(null)
    /**
     * Exposed only as read-only StateFlows through the getters below, starting at null and 0.
     */
    private var heatmapWriteX: StateFlow<Int> = MutableStateFlow(0)
    
    /**
     * Get heatmap bitmap StateFlow
     */
    fun getHeatmapBitmap(): StateFlow<Bitmap?> = heatmapBitmap
    
    /**
     * Get heatmap write position StateFlow
     */
    fun getHeatmapWriteX(): StateFlow<Int> = heatmapWriteX
}
