/*
 * Draws a scrolling chart of recent pitch deviation in cents on a Compose canvas. Each composition
 * reads a per-frame clock and shifts incoming points onto that clock. It then resamples the points
 * onto a fixed time grid held in a remembered ChartCache, computing only buckets not computed
 * before: each bucket is judged voiced or not, interpolated, dead-zoned and EMA-smoothed, and
 * note-name markers are recorded. Buckets and markers from more than two seconds before the
 * visible window are pruned. drawHistory reads the cached buckets in view and draws a solid voiced
 * path, a dashed unvoiced path, guide lines, marker lines, a dot at the newest voiced sample, and
 * note labels with raised accidentals and lowered octave digits.
 */
package com.dormerex.NewTuner.ui.components

import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.os.SystemClock
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.theme.accentColor
import com.dormerex.NewTuner.ui.theme.dialNoteColor
import com.dormerex.NewTuner.ui.theme.dialTickColor
import com.dormerex.NewTuner.ui.theme.dividerColor
import com.dormerex.NewTuner.ui.theme.textSecondary
import com.dormerex.NewTuner.ui.theme.tunerPageBg
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Returns a time refreshed once per frame, so any composable reading it recomposes every frame;
 * the loop runs until the effect leaves composition or the provider changes.
 */
@Composable
private fun rememberTickerNowMs(provider: () -> Long = { SystemClock.uptimeMillis() }): Long {
    var nowMs by remember { mutableStateOf(provider()) }
    LaunchedEffect(provider) {
        while (true) {
            // withFrameNanos suspends until the next frame, so the loop is paced by the display
            // rather than spinning.
            withFrameNanos {
                nowMs = provider()
            }
        }
    }
    return nowMs
}

/**
 * Computes an offset added to every point timestamp so points land on the ticker's time base; it
 * is recomputed only when the newest point's timestamp changes.
 */
@Composable
private fun rememberClockBias(points: List<PitchPoint>, tickerNow: Long): Long =
    remember(points.lastOrNull()?.timeMs) {
        // With no points there is nothing to align, so the bias is zero.
        val last = points.lastOrNull()?.timeMs ?: return@remember 0L
        val d1 = abs(last - tickerNow)
        val d2 = abs(last - System.currentTimeMillis())
        // Uses a 60-second tolerance: if the newest point is near wall-clock time but far from the
        // ticker, points are read as wall-clock stamps and shifted by the uptime-minus-wall-clock
        // difference.
        if (d2 <= 60_000L && d1 > 60_000L) {
            SystemClock.uptimeMillis() - System.currentTimeMillis()
        } else if (d1 > 60_000L) {
            // Far from both clocks: the newest point is pinned to the current ticker time, e.g.
            // last 5_000 and ticker 900_000 give a bias of 895_000.
            tickerNow - last
        } else 0L
    }

/**
 * windowMs is the visible time span and gridStepMs the bucket width; voiceOnGapMs and
 * voiceHoldGapMs are the largest distances from a bucket to its nearest point for the trace to
 * start or to stay voiced.
 */
@Composable
fun HistoryPitchChart(
    modifier: Modifier = Modifier,
    points: List<PitchPoint>,
    windowMs: Long = 8_000L,
    yRangeCents: Float = 50f,
    gridColor: Color = dialNoteColor.copy(alpha = 0.35f),
    lineColor: Color = accentColor,
    bgColor: Color = tunerPageBg,
    emptyLabel: String = "—",
    nowProvider: () -> Long = { SystemClock.uptimeMillis() },
    gridStepMs: Long = 16,
    leftFadeDp: Float = 16f,
    voiceOnGapMs: Long = 120,
    voiceHoldGapMs: Long = 180,
    deadZoneCents: Float = 2.0f,
    emaHalfLifeMs: Long = 180,
    dashOnDp: Float = 6f,
    dashOffDp: Float = 6f,
    markerMinGapMs: Long = 80,
) {
    // 首次出现时淡入。
    var appear by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { appear = true }
    // Fades the whole trace from 0 to 1 over 250 ms after first composition; the value reaches
    // drawHistory as alpha.
    val fadeAlpha by animateFloatAsState(
        targetValue = if (appear) 1f else 0f,
        animationSpec = tween(durationMillis = 250, easing = LinearEasing),
        label = "history_alpha"
    )

    // 主题颜色在组合时读取，绘制时使用。
    val zeroGuideColor = dialTickColor
    val guideColor = dividerColor
    val guideLabelColor = textSecondary
    val zeroStroke = 1.2.dp
    val otherStroke = 0.35.dp

    val density = LocalDensity.current

    // 将像素相关的参数预转换，避免在热路径中反复调用 dpToPx。
    val px = remember(density, leftFadeDp, dashOnDp, dashOffDp) {
        // Stroke width and label size are fixed dp values, so they change only with density, which
        // is one of the keys.
        with(density) {
            PxParams(
                leftFadePx = leftFadeDp.dp.toPx(),
                strokeWidthPx = 3.2.dp.toPx(),
                dashOnPx = dashOnDp.dp.toPx(),
                dashOffPx = dashOffDp.dp.toPx(),
                labelTextSizePx = 11.dp.toPx(),
                zeroStrokePx = zeroStroke.toPx(),
                otherStrokePx = otherStroke.toPx()
            )
        }
    }

    // 音名标签画笔：强调色与字号变化时重建。
    val markerColor = accentColor
    // Paint is mutable and reused every frame, so it is rebuilt only when its size or the accent
    // colour changes; labels render at 1.4 times the guide label size.
    val labelPaint = remember(px.labelTextSizePx, markerColor) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = markerColor.toAndroidInt()
            textAlign = Paint.Align.CENTER
            textSize = px.labelTextSizePx * 1.4f
        }
    }

    // 跨帧缓存已计算的 bucket 与音名标记；网格步长变化时重建。
    val cache = remember(gridStepMs) { ChartCache() }

    // Reading the ticker makes this composable recompose once per frame, which drives the
    // incremental computation below.
    val tickerNow = rememberTickerNowMs(nowProvider)
    val clockBiasMs = rememberClockBias(points, tickerNow)

    // Long.MIN_VALUE when there are no points lets the max below fall back to the ticker.
    val lastPointShiftedMs = points.lastOrNull()?.timeMs?.plus(clockBiasMs) ?: Long.MIN_VALUE

    // Taking the later of the ticker and the newest point keeps the newest point on screen even
    // when it is stamped ahead of the ticker.
    val visualNow = max(tickerNow, lastPointShiftedMs)
    val visibleStartMs = visualNow - windowMs
    // Computation starts two seconds before the visible window so interpolation and EMA at the
    // left edge have earlier data to work from.
    val computeStartMs = visibleStartMs - 2_000L

    // 计算区间比可见窗口早 2 秒开始，并按网格对齐。
    val effectiveStartMs = floorToGrid(computeStartMs, gridStepMs)
    val effectiveEndMs = ceilToGrid(visualNow, gridStepMs)
    // Bucket indices are absolute times divided by the step, so the same instant maps to the same
    // cache key across frames.
    val effectiveBucketStart = effectiveStartMs / gridStepMs
    val effectiveBucketEnd = effectiveEndMs / gridStepMs

    // 一次遍历实时流：若输入已按时间有序，则跳过排序。
    val windowEndMs = effectiveEndMs + gridStepMs
    // Reused across compositions and cleared each time; it holds copies of the points carrying
    // shifted timestamps.
    val filteredPoints = remember { ArrayList<PitchPoint>(1024) }
    filteredPoints.clear()
    var prevTs = Long.MIN_VALUE
    var sorted = true
    for (p in points) {
        val ts = p.timeMs + clockBiasMs
        // Order is checked over all input points, not only the kept ones, so any out-of-order
        // input triggers the sort.
        if (ts < prevTs) sorted = false
        if (ts in effectiveStartMs..windowEndMs) {
            filteredPoints.add(PitchPoint(ts, p.cents, p.noteLabel))
        }
        prevTs = ts
    }
    // Sorting is skipped for zero or one kept point and for input that is already ordered.
    if (!sorted && filteredPoints.size > 1) {
        filteredPoints.sortBy { it.timeMs }
    }

    // 增量计算：只处理尚未计算的 bucket（插值、死区、EMA 平滑），并记录音名标记。
    var bucket = cache.lastComputedBucket?.plus(1L) ?: effectiveBucketStart
    // Resumes after the last cached bucket, but never before the compute start; after a long pause
    // the gap is skipped rather than filled.
    if (bucket < effectiveBucketStart) bucket = effectiveBucketStart
    // If visualNow has not advanced a full step, no bucket is new and the cache is left untouched.
    if (bucket <= effectiveBucketEnd) {
        var prevVoiced = cache.prevVoiced
        // 接续有声状态时，回溯最近的有声样本作为 EMA 起点。
        var emaPrev: SamplePoint? = null
        if (prevVoiced) {
            // Searches backward from the last cached bucket for a voiced sample to continue the
            // EMA, going no further than two seconds' worth of buckets before the compute start;
            // if none is found, the first new voiced bucket starts unsmoothed.
            var b = cache.lastComputedBucket ?: (bucket - 1L)
            val lowestBucket = effectiveBucketStart - 2000 / gridStepMs
            while (b >= lowestBucket) {
                val sample = cache.bucketMap[b]
                if (sample != null && sample.voiced) {
                    emaPrev = sample
                    break
                }
                b--
            }
        }
        val noteMarkers = cache.noteMarkers
        var lastMarkerBucket = cache.lastMarkerBucket
        var lastMarkerLabel = cache.lastMarkerLabel
        var lastMarkerTimeMs = cache.lastMarkerTimeMs
        // idx only moves forward, because bucket times increase and filteredPoints is sorted.
        var idx = 0
        while (bucket <= effectiveBucketEnd) {
            val t = bucket * gridStepMs
            // Advances left to the last point at or before t; if every point is after t, left
            // stays the first point and the clamp below yields its cents.
            while (idx + 1 < filteredPoints.size && filteredPoints[idx + 1].timeMs <= t) idx++
            val left = filteredPoints.getOrNull(idx)
            val right = filteredPoints.getOrNull(idx + 1)
            // A missing neighbour gets a huge gap, so it never wins the min below.
            val leftGap = if (left != null) abs(t - left.timeMs) else Long.MAX_VALUE / 4
            val rightGap = if (right != null) abs(right.timeMs - t) else Long.MAX_VALUE / 4
            // Example with the defaults 120 and 180: a nearest gap of 150 ms keeps an already
            // voiced trace voiced but does not start one.
            val nearestGap = min(leftGap, rightGap)
            // 已有声时用较宽的保持间隔，否则用较严的起声间隔。
            val voiced = if (prevVoiced) nearestGap <= voiceHoldGapMs else nearestGap <= voiceOnGapMs
            // Interpolates linearly between left and right, and holds the left value when there is
            // no right neighbour. Example: left (1000 ms, 10) and right (1032 ms, 20) give 12.5
            // cents at t = 1008.
            val cents = if (voiced && left != null) {
                val next = right ?: left
                if (left.timeMs == next.timeMs) {
                    left.cents
                } else {
                    // The clamp to 0..1 holds the edge value when t lies outside the pair.
                    val frac = ((t - left.timeMs).toFloat() / (next.timeMs - left.timeMs)).coerceIn(0f, 1f)
                    left.cents + (next.cents - left.cents) * frac
                }
            } else 0f
            val sample: SamplePoint
            if (voiced) {
                // Dead zone first, then EMA: with the default 2 cents, 1.5 becomes 0 while 2.0 is
                // kept.
                var smoothed = applyDeadZone(cents, deadZoneCents)
                val prev = emaPrev
                if (prev != null) {
                    // Alpha depends on the time elapsed since the previous voiced sample, so
                    // smoothing strength does not depend on the step; dt is at least 1 ms.
                    val a = alphaForMs((t - prev.timeMs).coerceAtLeast(1L), emaHalfLifeMs)
                    smoothed = a * (smoothed - prev.cents) + prev.cents
                }
                sample = SamplePoint(t, smoothed, true)
                emaPrev = sample
            } else {
                // Unvoiced buckets are stored at 0 cents and reset the EMA, so the next voiced run
                // starts fresh.
                sample = SamplePoint(t, 0f, false)
                emaPrev = null
            }
            // The first value computed for a bucket is kept; later passes never overwrite it.
            if (!cache.bucketMap.containsKey(bucket)) {
                cache.bucketMap[bucket] = sample
            }
            val markerLabel = if (voiced && left != null) {
                // Takes the label from whichever neighbour is nearer in time, the left one on a
                // tie; blank labels and dash placeholders produce no marker.
                val raw = if (right == null || leftGap <= rightGap) left.noteLabel else right.noteLabel
                raw.trim().takeIf { it.isNotEmpty() && it != "-" && it != "—" }
            } else null
            if (markerLabel != null) {
                // A marker is added only when the note name changes and at least markerMinGapMs
                // has passed since the last marker, so a repeated note or a fast flicker adds
                // nothing.
                val labelChanged = lastMarkerLabel == null || markerLabel != lastMarkerLabel
                val gapOk = lastMarkerTimeMs == null || t - lastMarkerTimeMs >= markerMinGapMs
                if (labelChanged && gapOk) {
                    noteMarkers.add(NoteMarker(bucket, t, markerLabel))
                    lastMarkerBucket = bucket
                    lastMarkerTimeMs = t
                    lastMarkerLabel = markerLabel
                }
            }
            // Voicing carries into the next bucket, where it selects the hold or the onset
            // threshold.
            prevVoiced = sample.voiced
            bucket++
        }
        // All per-run state goes back into the cache so the next composition continues where this
        // one stopped.
        cache.lastComputedBucket = effectiveBucketEnd
        cache.prevVoiced = prevVoiced
        cache.emaPrevVoicedPoint = emaPrev
        cache.lastMarkerBucket = lastMarkerBucket
        cache.lastMarkerLabel = lastMarkerLabel
        cache.lastMarkerTimeMs = lastMarkerTimeMs
    }

    // 丢弃早于计算区间的 bucket 与标记。
    val pruneBeforeBucket = floorToGrid(computeStartMs, gridStepMs) / gridStepMs
    // Pruning uses the same boundary as the compute start, so the cache covers at most the window
    // plus two seconds before it.
    val bucketIterator = cache.bucketMap.keys.iterator()
    while (bucketIterator.hasNext()) {
        if (bucketIterator.next() < pruneBeforeBucket) bucketIterator.remove()
    }
    val markerIterator = cache.noteMarkers.iterator()
    while (markerIterator.hasNext()) {
        if (markerIterator.next().bucket < pruneBeforeBucket) markerIterator.remove()
    }

    // These paths are reused and reset on each draw by buildStyledPathInto.
    val voicedPath = remember { Path() }
    val unvoicedPath = remember { Path() }

    val bgColorCaptured = bgColor

    // Dash lengths are in pixels, and the effect is rebuilt only when they change.
    val dashPathEffect = remember(px.dashOnPx, px.dashOffPx) {
        PathEffect.dashPathEffect(floatArrayOf(px.dashOnPx, px.dashOffPx), 0f)
    }

    // Scratch lists that drawHistory refills each frame, avoiding per-frame allocation.
    val drawSamples = remember { ArrayList<SamplePoint>(1024) }
    val visibleMarkers = remember { ArrayList<NoteMarker>(64) }

    Box(modifier = modifier.background(bgColorCaptured)) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawHistory(
                scope = this,
                yRangeCents = yRangeCents,
                zeroLineColor = zeroGuideColor,
                otherLineColor = guideColor,
                px = px,
                labelTextColor = guideLabelColor,
                visibleStartMs = visibleStartMs,
                gridStepMs = gridStepMs,
                visualNow = visualNow,
                drawSamples = drawSamples,
                cache = cache,
                voicedPath = voicedPath,
                unvoicedPath = unvoicedPath,
                labelPaint = labelPaint,
                markerMinGapMs = markerMinGapMs,
                windowMs = windowMs,
                visibleMarkers = visibleMarkers,
                lineColor = lineColor,
                dashPathEffect = dashPathEffect,
                bgColor = bgColorCaptured,
                alpha = fadeAlpha
            )
        }
    }
}

/**
 * Rounds down to a multiple of step, e.g. (1005, 16) gives 992.
 */
private fun floorToGrid(value: Long, step: Long): Long = (value / step) * step

/**
 * Rounds up to a multiple of step, e.g. (1005, 16) gives 1008; exact multiples are unchanged.
 */
private fun ceilToGrid(value: Long, step: Long): Long = ((value + step - 1) / step) * step

/**
 * Gives the EMA weight of the new value after dtMs as 1 - 0.5^(dt/halfLife): a dt equal to the
 * half-life gives 0.5, and dt 16 with half-life 180 gives about 0.06.
 */
private fun alphaForMs(dtMs: Long, halfLifeMs: Long): Float {
    if (dtMs <= 0) return 1f
    val ratio = dtMs.toDouble() / halfLifeMs.toDouble()
    return (1.0 - Math.pow(0.5, ratio)).toFloat()
}

/**
 * Values strictly inside ±deadZoneCents snap to 0; a value exactly on the boundary is kept.
 */
private fun applyDeadZone(cents: Float, deadZoneCents: Float): Float {
    if (kotlin.math.abs(cents) < deadZoneCents) return 0f
    return cents
}

/**
 * Converts 0..1 float channels to 0..255 by truncation, e.g. alpha 0.35 becomes 89.
 */
private fun Color.toAndroidInt(): Int {
    val a = (alpha * 255).toInt()
    val r = (red * 255).toInt()
    val g = (green * 255).toInt()
    val b = (blue * 255).toInt()
    return AndroidColor.argb(a, r, g, b)
}

/**
 * Draws one frame of the chart from cached buckets; it reads the cache but never changes it.
 */
private fun drawHistory(
    scope: DrawScope,
    yRangeCents: Float,
    zeroLineColor: Color,
    otherLineColor: Color,
    px: PxParams,
    labelTextColor: Color,
    visibleStartMs: Long,
    gridStepMs: Long,
    visualNow: Long,
    drawSamples: ArrayList<SamplePoint>,
    cache: ChartCache,
    voicedPath: Path,
    unvoicedPath: Path,
    labelPaint: Paint,
    markerMinGapMs: Long,
    windowMs: Long,
    visibleMarkers: ArrayList<NoteMarker>,
    lineColor: Color,
    dashPathEffect: PathEffect,
    bgColor: Color,
    alpha: Float
) {
    with(scope) {
        // Paddings are raw pixels, not dp; the left one leaves room for the cents labels and the
        // bottom one for the note labels.
        val padL = 44f
        val padT = 12f
        val rightPad = 12f
        val bottomPad = 40f
        val w = size.width - padL - rightPad
        val h = size.height - padT - bottomPad
        // A canvas too small to hold the plot area draws nothing at all.
        if (w <= 0f || h <= 0f) return

        drawGuideLines(
            padL = padL,
            padT = padT,
            w = w,
            h = h,
            yRange = yRangeCents,
            zeroLineColor = zeroLineColor,
            otherLineColor = otherLineColor,
            zeroStroke = px.zeroStrokePx,
            otherStroke = px.otherStrokePx,
            labelTextColor = labelTextColor,
            labelTextSizePx = px.labelTextSizePx
        )

        // Maps time to x with visualNow at the right edge: with visualNow 10000 and a window of
        // 8000, t = 6000 sits halfway across; earlier times fall left of padL and are clipped.
        fun xOf(t: Long): Float {
            return padL + (1f - (visualNow - t).toFloat() / windowMs) * w
        }

        fun yOf(cents: Float): Float {
            // Cents beyond ±yRange are clamped to the edges; with a range of 50, +25 sits a
            // quarter of the height below the top.
            val clamped = cents.coerceIn(-yRangeCents, yRangeCents)
            val frac = (clamped - (-yRangeCents)) / (2f * yRangeCents)
            return padT + (1f - frac) * h
        }

        // 左侧渐隐区内的标签按位置线性淡出。
        fun fadeFactorForX(x: Float): Float {
            // Labels have zero opacity at padL and full opacity leftFadePx to its right, matching
            // the gradient mask over the plot.
            val fadeEnd = padL + px.leftFadePx
            if (x <= padL) return 0f
            if (x >= fadeEnd) return 1f
            return (x - padL) / (fadeEnd - padL)
        }

        // The draw range is grid-aligned the same way as the compute range, so its indices match
        // the cache keys.
        val drawStartMs = floorToGrid(visibleStartMs, gridStepMs)
        val drawEndMs = ceilToGrid(visualNow, gridStepMs)
        var bi = drawStartMs / gridStepMs
        val bUpper = drawEndMs / gridStepMs
        drawSamples.clear()
        // Missing buckets are skipped, leaving a time gap that buildStyledPathInto treats as a
        // break.
        while (bi <= bUpper) {
            val v = cache.bucketMap[bi]
            if (v != null) drawSamples.add(v)
            bi++
        }
        // With no cached bucket in view, the frame still draws: a row of unvoiced zero samples
        // gives a dashed line at 0 cents.
        if (drawSamples.isEmpty()) {
            val level = AppLog.Level.INFO
            val opts = AppLog.Opts(key = "emptyFallback")
            val message = "window had no cached points; drawing silent grid"
            val cfg = AppLog.cfg
            // 带开关、采样、突发与去重限流的日志。
            run logging@{
                // Logging gates run in this order: global switch, minimum level and per-tag
                // toggle, then per-key state, once-only, every-nth, random sampling, burst tokens,
                // minimum interval and duplicate suppression; any failing gate drops the message.
                if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
                    !cfg.toggleProvider.enabled("HistoryPitchChart", level)
                ) return@logging
                val now = System.currentTimeMillis()
                val key = opts.key ?: "HistoryPitchChart:${level.name}"
                // Per-key state is created once, with a full burst allowance and a window starting
                // now.
                val state = AppLog.states.getOrPut(key) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                val onceKey = opts.onceKey
                // A once-key emits at most one time, because add returns false when the key is
                // already present.
                if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@logging
                val everyNth = opts.everyNth
                // An everyNth below 1 is treated as 1, which lets every call through.
                if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) return@logging
                val sample = opts.sample ?: cfg.sampling[level]
                // A sample rate outside 0..1 is ignored; a rate of 0.25 passes about one call in
                // four.
                if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                    ThreadLocalRandom.current().nextDouble() > sample
                ) return@logging
                if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                    // Once the burst window has elapsed since windowStart, the tokens refill to
                    // burstAllow.
                    if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                        state.windowStart.set(now)
                        state.tokens.set(cfg.burstAllow)
                    }
                    // Takes a token; when none remain, the decrement is undone and the call counts
                    // as suppressed. With burstAllow 3, three calls pass per window and the fourth
                    // is suppressed.
                    if (state.tokens.getAndDecrement() <= 0) {
                        state.tokens.incrementAndGet()
                        state.suppressed.incrementAndGet()
                        return@logging
                    }
                }
                val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                // A call closer than the minimum interval to lastTs, or one repeating the key's
                // last message within the dedup window, is counted as suppressed instead of
                // emitted.
                if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                    state.suppressed.incrementAndGet()
                } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                    message == AppLog.lastMsgMap[key]
                ) {
                    state.suppressed.incrementAndGet()
                } else {
                    AppLog.emitWithState(level, "HistoryPitchChart", opts, now, state, key, message)
                }
            }
            // Fills every grid step from drawStartMs to drawEndMs inclusive.
            var t = drawStartMs
            while (t <= drawEndMs) {
                drawSamples.add(SamplePoint(t, 0f, false))
                t += gridStepMs
            }
        }
        // Two passes over the same samples: voiced runs go into the solid path and unvoiced runs
        // into the dashed one.
        buildStyledPathInto(voicedPath, drawSamples, true,
            xOf = ::xOf, yOf = ::yOf, resampleIntervalMs = gridStepMs)
        buildStyledPathInto(unvoicedPath, drawSamples, false,
            xOf = ::xOf, yOf = ::yOf, resampleIntervalMs = gridStepMs)
        val lastVoiced = drawSamples.lastOrNull { it.voiced }

        val bottomY = padT + h
        val fm = labelPaint.fontMetrics
        // Centres the label text vertically between 20 dp below the plot bottom and the canvas
        // bottom; subtracting half of ascent plus descent centres the glyphs on that point.
        val labelBaselineY = (20.dp.toPx() + bottomY + size.height) / 2f - (fm.ascent + fm.descent) / 2f
        // 标签最小时间间隔，随宽度缩放，避免重叠。
        val markerSpacingMs = max(
            markerMinGapMs.toFloat(),
            windowMs / (w / 40.dp.toPx()).coerceAtLeast(1f)
        ).toLong()
        // Example: an 800 px plot with 40 dp equal to 80 px gives 10 slots, so the spacing is
        // max(80, 8000 / 10) = 800 ms.
        visibleMarkers.clear()
        var lastSlot: Long? = null
        for (m in cache.noteMarkers) {
            // Markers fall into slots of markerSpacingMs and only the first marker of each slot is
            // kept; with 800 ms slots, markers at 1000 and 1500 ms share slot 1, so the second is
            // dropped.
            val slot = m.timeMs / markerSpacingMs
            // Slots are claimed before the visibility test, so a marker outside the window can
            // still take a slot.
            if (lastSlot != null && slot <= lastSlot) continue
            lastSlot = slot
            if (m.timeMs in visibleStartMs..visualNow) visibleMarkers.add(m)
        }

        // The clip extends one stroke width past the left and right edges so round caps there stay
        // whole, and stops exactly at the plot's top and bottom.
        clipRect(padL - px.strokeWidthPx, padT, padL + w + px.strokeWidthPx, bottomY) {
            // Both paths use the same colour and width; only the dash effect marks the unvoiced
            // stretches.
            if (!voicedPath.isEmpty) {
                drawPath(
                    voicedPath,
                    lineColor.copy(alpha = alpha),
                    style = Stroke(width = px.strokeWidthPx, cap = StrokeCap.Round)
                )
            }
            if (!unvoicedPath.isEmpty) {
                drawPath(
                    unvoicedPath,
                    lineColor.copy(alpha = alpha),
                    style = Stroke(width = px.strokeWidthPx, cap = StrokeCap.Round, pathEffect = dashPathEffect)
                )
            }
            // Each visible marker gets a thin vertical line across the plot at its time.
            for (m in visibleMarkers) {
                val x = xOf(m.timeMs)
                drawLine(
                    color = lineColor.copy(alpha = alpha * 0.9f),
                    start = Offset(x, padT),
                    end = Offset(x, bottomY),
                    strokeWidth = px.otherStrokePx,
                    cap = StrokeCap.Round
                )
            }
            // 在最后一个有声样本处画圆点。
            if (lastVoiced != null) {
                // Marks the newest voiced sample in the window, clamped vertically like the trace.
                drawCircle(
                    color = lineColor.copy(alpha = alpha),
                    radius = 3.8.dp.toPx(),
                    center = Offset(xOf(lastVoiced.timeMs), yOf(lastVoiced.cents))
                )
            }
            // 左侧用背景色渐变遮罩做淡出。
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(bgColor, bgColor.copy(alpha = 0f)),
                    startX = padL,
                    endX = padL + px.leftFadePx
                ),
                topLeft = Offset(padL - px.strokeWidthPx, padT - px.strokeWidthPx),
                size = Size(w + 2 * px.strokeWidthPx, h + 2 * px.strokeWidthPx)
            )
        }

        // Labels are drawn after the clip, below the plot, so the gradient mask does not reach
        // them; fadeFactorForX fades them instead.
        if (visibleMarkers.isNotEmpty()) {
            for (m in visibleMarkers) {
                val x = xOf(m.timeMs)
                val fade = fadeFactorForX(x)
                // Labels at or left of the plot edge are skipped.
                if (fade > 0f) {
                    drawNoteLabelWithSuperSub(
                        canvas = drawContext.canvas.nativeCanvas,
                        label = m.label,
                        centerX = x,
                        baselineY = labelBaselineY,
                        basePaint = labelPaint,
                        fade = fade
                    )
                }
            }
        }
    }
}

/**
 * Draws horizontal guide lines every 10 cents across the plot, then short ticks with signed labels
 * in the left padding.
 */
private fun DrawScope.drawGuideLines(
    padL: Float,
    padT: Float,
    w: Float,
    h: Float,
    yRange: Float,
    zeroLineColor: Color,
    otherLineColor: Color,
    zeroStroke: Float,
    otherStroke: Float,
    labelTextColor: Color,
    labelTextSizePx: Float
) {
    fun yAt(cents: Float): Float {
        val frac = (cents - (-yRange)) / (2f * yRange)
        return padT + (1f - frac) * h
    }
    // Steps from -yRange by 10: yRange 50 gives 11 lines from -50 to +50, and the thicker zero
    // style applies only where a step lands exactly on 0.
    for (c in (-yRange).toInt()..yRange.toInt() step 10) {
        val y = yAt(c.toFloat())
        val isZero = c == 0
        drawLine(
            color = if (isZero) zeroLineColor else otherLineColor,
            start = Offset(padL, y),
            end = Offset(padL + w, y),
            strokeWidth = if (isZero) zeroStroke else otherStroke,
            cap = StrokeCap.Round
        )
    }
    val paintInt = labelTextColor.toAndroidInt()
    // Builds a new Paint on each call from the theme colour, right-aligned so each label ends at
    // its tick.
    val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = paintInt
        textAlign = Paint.Align.RIGHT
        textSize = labelTextSizePx
    }
    for (c in (-yRange).toInt()..yRange.toInt() step 10) {
        val y = yAt(c.toFloat())
        // Each tick runs 10 px to the left of padL, and its label ends 6 px to the left of the
        // tick.
        val rightX = padL - 10f
        val isZero = c == 0
        drawLine(
            color = if (isZero) zeroLineColor else otherLineColor,
            start = Offset(rightX, y),
            end = Offset(padL, y),
            strokeWidth = if (isZero) zeroStroke else otherStroke,
            cap = StrokeCap.Butt
        )
        // Positive values get an explicit plus sign, e.g. +10; zero and negative values print as
        // they are.
        val guideText = if (c > 0) "+$c" else "$c"
        val fm = guidePaint.fontMetrics
        // Centres the text on the line by moving the baseline by half of ascent plus descent.
        val baseline = y - (fm.ascent + fm.descent) / 2f
        drawContext.canvas.nativeCanvas.drawText(guideText, rightX - 6f, baseline, guidePaint)
    }
}

/**
 * Rebuilds out from the samples whose voiced flag equals targetVoiced, smoothing each run with
 * quadratic curves through segment midpoints.
 */
private fun buildStyledPathInto(
    out: Path,
    points: List<SamplePoint>,
    targetVoiced: Boolean,
    xOf: (Long) -> Float,
    yOf: (Float) -> Float,
    resampleIntervalMs: Long
) {
    out.reset()
    var isDrawing = false
    var started = false
    var lastX = 0f; var lastY = 0f; var lastPainted: Long? = null
    for (p in points) {
        // A sample of the other kind ends the current run; the next matching sample begins a new
        // subpath.
        if (p.voiced != targetVoiced) { isDrawing = false; lastPainted = null; continue }
        val t = p.timeMs
        val x = xOf(t); val y = yOf(p.cents)
        // A gap of more than two grid steps also breaks the run; with a 16 ms step, samples 48 ms
        // apart are not joined.
        val brokeStream = lastPainted == null || t - lastPainted > 2 * resampleIntervalMs
        if (!isDrawing || brokeStream) {
            out.moveTo(x, y); isDrawing = true; started = false
        } else {
            val mx = (lastX + x) / 2f; val my = (lastY + y) / 2f
            // The first segment is a straight line to the midpoint; each later one curves through
            // the previous sample, used as control point, to the next midpoint, so the curve
            // trails the last sample by half a segment.
            if (!started) { out.lineTo(mx, my); started = true } else out.quadraticBezierTo(lastX, lastY, mx, my)
        }
        lastPainted = t; lastX = x; lastY = y
    }
}

/**
 * Draws a note label centred on centerX: the letter at full size, then one column holding the
 * accidental raised and the octave digits lowered, both at 70 % of that size.
 */
private fun drawNoteLabelWithSuperSub(
    canvas: Canvas,
    label: String,
    centerX: Float,
    baselineY: Float,
    basePaint: Paint,
    fade: Float
) {
    val trimmed = label.trim()
    if (trimmed.isEmpty()) return
    val alphaClamped = fade.coerceIn(0f, 1f)
    if (alphaClamped <= 0f) return
    val (base, flat, oct) = splitNoteLabel(trimmed)
    val baseTextSize = basePaint.textSize
    val subTextSize = baseTextSize * 0.7f
    // The new alpha is the base paint's alpha scaled by fade; the three paints are copies, so
    // basePaint stays unchanged.
    val newAlpha = (basePaint.alpha * alphaClamped).toInt().coerceIn(0, 255)
    val bigPaint = Paint(basePaint).apply {
        this.textAlign = Paint.Align.LEFT
        this.textSize = baseTextSize
        this.alpha = newAlpha
    }
    val supPaint = Paint(basePaint).apply {
        this.textAlign = Paint.Align.LEFT
        this.textSize = subTextSize
        this.alpha = newAlpha
    }
    val subPaint = Paint(basePaint).apply {
        this.textAlign = Paint.Align.LEFT
        this.textSize = subTextSize
        this.alpha = newAlpha
    }
    val baseWidth = if (base.isNotEmpty()) bigPaint.measureText(base) else 0f
    val flatWidth = if (flat.isNotEmpty()) supPaint.measureText(flat) else 0f
    val octWidth = if (oct.isNotEmpty()) subPaint.measureText(oct) else 0f
    // Accidental and octave share one column as wide as the wider of the two, and each is centred
    // in it.
    val markWidth = maxOf(flatWidth, octWidth)
    val gap = baseTextSize * 0.12f
    val mainWidth = baseWidth + gap + markWidth
    // The total width is letter, a gap of 0.12 times the size, and the mark column; starting half
    // of it left of centerX centres the whole label.
    var x = centerX - mainWidth / 2f
    if (base.isNotEmpty()) { canvas.drawText(base, x, baselineY, bigPaint); x += baseWidth + gap }
    val markCenterX = x + markWidth / 2f
    val supOffset = baseTextSize * 0.35f
    val subOffset = baseTextSize * 0.05f
    val supFm = supPaint.fontMetrics; val baseFm = bigPaint.fontMetrics; val subFm = subPaint.fontMetrics
    // Aligns the small text's top with the big text's top, then lifts it by 0.35 of the big size.
    val supY = baselineY + (baseFm.ascent - supFm.ascent) - supOffset
    if (flat.isNotEmpty()) canvas.drawText(flat, markCenterX - flatWidth / 2f, supY, supPaint)
    // Aligns the bottoms the same way, then lowers the octave by 0.05 of the big size.
    val subY = baselineY + (baseFm.descent - subFm.descent) + subOffset
    if (oct.isNotEmpty()) canvas.drawText(oct, markCenterX - octWidth / 2f, subY, subPaint)
}

/**
 * Splits a note name into letter, accidental and octave: trailing digits form the octave, and the
 * rest is cut at the first sharp or flat sign. Example: "C#4" gives ("C", "#", "4") and "A3" gives
 * ("A", "", "3").
 */
private fun splitNoteLabel(label: String): Triple<String, String, String> {
    val trimmed = label.trim()
    if (trimmed.isEmpty()) return Triple("", "", "")
    var idx = trimmed.length
    while (idx > 0 && trimmed[idx - 1].isDigit()) idx--
    val letterPart = trimmed.substring(0, idx)
    val octPart = trimmed.substring(idx)
    val flatIdx = letterPart.indexOfFirst { it == '#' || it == '♯' || it == 'b' || it == '♭' }
    return if (flatIdx >= 0) {
        Triple(letterPart.substring(0, flatIdx), letterPart.substring(flatIdx), octPart)
    } else {
        Triple(letterPart, "", octPart)
    }
}
