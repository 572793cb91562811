/*
 * Keeps the note ticker's horizontal scroll centered on the current note and logs its decisions
 * through a gated wrapper around AppLog. centerNoteTicker compares the last centered index and
 * notation, held in two MutableState values the caller must keep across calls, with the current
 * ones. A changed index animates with a spring, jumping close to the target first on long moves.
 * An unchanged index only corrects drift. A first run or a notation change snaps through
 * snapToCenterRobust. Log messages are lambdas, built only after the cheaper gates have passed.
 */
package com.dormerex.NewTuner.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.services.NotationKey
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

// Emits through AppLog honouring its enable/level/toggle checks, once-keys, every-nth,
// sampling, burst limiting, minimum interval and message de-duplication.
private inline fun logNoteTicker(level: AppLog.Level, opts: AppLog.Opts, message: () -> String) {
    val cfg = AppLog.cfg
    // Returns before any key state is created when logging is off, the level is below the minimum,
    // or the NoteTickerBar toggle is off.
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("NoteTickerBar", level)) return
    val now = System.currentTimeMillis()
    // Without an explicit key, every call at one level shares a single state, so counters, burst
    // tokens and the interval are pooled.
    val key = opts.key ?: "NoteTickerBar:${level.name}"
    val state = AppLog.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    // add returns false for a key already present, so each once-key passes this gate at most once.
    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
    // Zero or negative values act as 1; everyNth = 3 passes the 3rd, 6th and later calls, and the
    // counter advances even when a later gate drops the call.
    opts.everyNth?.let { if (state.counter.incrementAndGet() % max(1, it) != 0) return }
    val sample = opts.sample ?: cfg.sampling[level]
    // A sample outside 0..1 is ignored; sample = 0.1 drops about nine calls in ten.
    if (sample != null && sample in 0.0..1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // When no tokens remain, the decrement is undone so the count stays at zero; with
        // burstAllow = 5, the sixth call in a window is suppressed.
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
        state.suppressed.incrementAndGet()
    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        val msg = message()
        if (msg == AppLog.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
        } else {
            AppLog.emitWithState(level, "NoteTickerBar", opts, now, state, key, msg)
        }
    } else {
        AppLog.emitWithState(level, "NoteTickerBar", opts, now, state, key, message())
    }
}

private suspend fun centerNoteTicker(
    notationMode: NotationKey,
    lastCenteredIndex: MutableState<Int?>,
    currentIndex: Int,
    layoutCalc: LayoutCalc,
    itemWidthsPx: FloatArray,
    centersPx: FloatArray,
    viewportWidthPx: Float,
    scrollState: ScrollState,
    wobble: Animatable<Float, AnimationVector1D>,
    scrollSpringSpec: SpringSpec<Float>,
    lastNotation: MutableState<NotationKey?>
) {
    val notationChanged = lastNotation.value != notationMode
    val previousIndex = lastCenteredIndex.value
    val firstTime = previousIndex == null
    val needsRecenter = previousIndex != currentIndex
    // Total scrollable content, start pad plus every item width plus end pad, which
    // snapToCenterRobust uses for its checks.
    val totalContentPx = layoutCalc.startPadPx + itemWidthsPx.sum() + layoutCalc.endPadPx
    if (!notationChanged && !firstTime) {
        // If index changed, animate; if same, just snap for exactness
        if (needsRecenter) {
            // Scroll offset that puts the item's center in the middle of the viewport, e.g. center
            // 900 with viewport 400 gives 700.
            val target = (centersPx[currentIndex] - viewportWidthPx / 2f).roundToInt()
            val delta = target - scrollState.value
            val dir = if (delta >= 0) 1 else -1
            val overshootPx = (0.45f * viewportWidthPx).roundToInt() // lead-in distance short of the target for long jumps
            // Target backed off against the travel direction and clamped: with viewport 400 the
            // back-off is 180, so moving right to 700 gives 520.
            val preMax = ((target - dir * overshootPx).coerceIn(0, scrollState.maxValue))
            // Log decision to animate
            val longTravel = abs(delta).toFloat() > (0.7f * viewportWidthPx)
            logNoteTicker(
                AppLog.Level.DEBUG,
                AppLog.Opts(sample = 0.1, extras = mapOf("delta" to delta, "bigMove" to longTravel, "target" to target, "preTarget" to preMax))
            ) { "Animating scroll to center index=$currentIndex" }
            if (longTravel) {
                // Jumps instantly so the spring only animates the last stretch instead of the
                // whole distance.
                scrollState.scrollTo(preMax)
            }
            scrollState.animateScrollTo(
                value = target.coerceIn(0, scrollState.maxValue),
                animationSpec = scrollSpringSpec
            )
            wobble.snapTo(0f)
            // Set only after the animation returns, so a cancelled animation leaves the old index
            // and the next call retries.
            lastCenteredIndex.value = currentIndex
        } else {
            // Index unchanged: make sure we are still centered
            val target = (centersPx[currentIndex] - viewportWidthPx / 2f).roundToInt()
            // Compares against the clamped target because targets beyond 0..maxValue are
            // unreachable near the ends and must not count as drift.
            val clamped = target.coerceIn(0, scrollState.maxValue)
            if (scrollState.value != clamped) {
                val success = snapToCenterRobust(centersPx, viewportWidthPx, scrollState, currentIndex, totalContentPx)
                logNoteTicker(
                    AppLog.Level.WARN,
                    AppLog.Opts(minIntervalMs = 4000L, extras = mapOf("corrected" to success, "index" to currentIndex))
                ) { if (success) "Center drift detected and corrected" else "Center drift detected but correction failed" }
                if (success) lastCenteredIndex.value = currentIndex
            }
            wobble.snapTo(0f)
        }
    } else {
        // First composition or after notation change: snap instantly and verify
        lastCenteredIndex.value = null
        // The index was cleared just above, so a failed snap leaves it null and the next call
        // takes this branch again.
        val success = snapToCenterRobust(centersPx, viewportWidthPx, scrollState, currentIndex, totalContentPx)
        wobble.snapTo(0f)
        val scenario = if (notationChanged) "notationChanged" else "firstTime"
        if (success) {
            logNoteTicker(
                AppLog.Level.INFO,
                AppLog.Opts(sample = 0.2, extras = mapOf("scenario" to scenario, "index" to currentIndex, "notation" to notationMode.name))
            ) { "Centered current note" }
        } else {
            logNoteTicker(
                AppLog.Level.WARN,
                AppLog.Opts(minIntervalMs = 5000L, extras = mapOf("scenario" to scenario, "index" to currentIndex))
            ) { "Centering failed to land (robust)" }
        }
        if (success) lastCenteredIndex.value = currentIndex
    }
    // Recorded even when the snap fails, so the retry is logged as firstTime rather than
    // notationChanged.
    lastNotation.value = notationMode
}
