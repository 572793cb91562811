/*
 * Estimates a quarter-note tempo from tap times: each gap between taps counts as one beat of the
 * time signature's denominator. Each gap is checked against the configured quarter-note range and
 * kept in a bounded history. The history is median-filtered and averaged, and the result is
 * smoothed with an exponential moving average. tap() updates the shared state (last tap time,
 * interval deque, smoothed value, tap counter), and buildResult() reports from it, including
 * stability judged on the same history. A time-signature change or a long pause clears that state,
 * so the next tap begins a new session.
 */
package com.dormerex.NewTuner.ui.metronome

import android.os.SystemClock
import kotlin.collections.ArrayDeque
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 点击设置速度（Tap Tempo）核心计算器。
 *
 * 关键点：
 * - 每次点击间隔视为一拍（拍的音符值由分母决定），返回的 BPM 折算为“四分音符”率。
 * - 允许范围以四分音符率配置，按分母换算成每拍间隔后再判断。
 */
class TapTempoCalculator(
    private var timeSignature: TimeSignature = TimeSignature(),
    private val config: Config = Config()
) {

    data class Config(
        /** 允许输出的最低速度（四分音符率） */
        val minQuarterBpm: Int = 30,
        /** 允许输出的最高速度（四分音符率） */
        val maxQuarterBpm: Int = 300,

        /** 最近间隔历史窗口大小 */
        val historySize: Int = 8,

        /** 超过该时间（ms）没有新的点击，则认为一轮输入结束：清空历史 */
        val resetAfterMs: Long = 2000L,

        /** 在此间隔数量之前，不展示“稳定”状态 */
        val stableAfterIntervals: Int = 3,

        /** 中位数过滤阈值：tolerance=0.15 表示 [0.85m, 1.15m] */
        val outlierTolerance: Double = 0.15,

        /** 稳定阈值：标准差/平均值 <= 该值认为稳定 */
        val stableCvThreshold: Double = 0.06,

        /** EMA 平滑系数 alpha（越大越跟随，越小越稳） */
        val smoothingAlpha: Double = 0.25
    )

    data class TapResult(
        /** 当前估计的 BPM（四分音符率）；null 表示样本不足 */
        val bpmQuarter: Int?,
        /** 是否认为稳定（可用于 UI 判断） */
        val isStable: Boolean,
        /** 当前累计 tap 次数（含第一次 tap） */
        val tapCount: Int,
        /** 当前历史中的间隔数量 */
        val intervalCount: Int
    )

    private var lastTapMs: Long? = null
    /**
     * Holds only accepted intervals, oldest first, and is trimmed to historySize in tap().
     */
    private val intervalsMs = ArrayDeque<Long>(config.historySize)

    /**
     * Stays null until the first accepted interval yields an average, so bpmQuarter is null until
     * then.
     */
    private var smoothedBpm: Double? = null
    /**
     * Counts every tap since the last reset, including the first and any with a rejected interval.
     */
    private var tapsInSession: Int = 0

    fun setTimeSignature(ts: TimeSignature) {
        timeSignature = ts
        // 拍号变化后重置状态
        reset()
    }

    fun reset() {
        lastTapMs = null
        intervalsMs.clear()
        smoothedBpm = null
        tapsInSession = 0
    }

    /**
     * 注册一次 tap，并返回当前估算结果。
     *
     * @param nowMs 默认用 SystemClock.elapsedRealtime()，不受系统时间修改影响
     */
    fun tap(nowMs: Long = SystemClock.elapsedRealtime()): TapResult {
        val lastMs = lastTapMs
        lastTapMs = nowMs
        tapsInSession++

        // 第一次 tap：只记录起点，样本不足
        if (lastMs == null) {
            return TapResult(bpmQuarter = null, isStable = false, tapCount = tapsInSession, intervalCount = 0)
        }

        // An interval of zero or less falls below the minimum of at least 80 ms in
        // isPlausibleInterval, so it is dropped.
        val interval = nowMs - lastMs

        // 一拍相当于多少个四分音符
        val quarterPerBeat = 4.0 / timeSignature.beatUnitDenominator

        // 超过 resetAfterMs（且超过允许的最长每拍间隔）：重新开始一轮
        val maxBeatIntervalMs = (60_000.0 / (config.minQuarterBpm / quarterPerBeat)).roundToInt().toLong()
        // Example: in 6/8, quarterPerBeat is 0.5, so 30 quarter BPM is 60 beats per minute, or
        // 1000 ms, and the limit is max(2000, 1000) = 2000 ms. In 2/2 the longest beat is 4000 ms,
        // so pauses up to that length still count.
        if (interval > maxOf(config.resetAfterMs, maxBeatIntervalMs)) {
            reset()
            lastTapMs = nowMs
            // The tap that ended the pause becomes the first tap of the new session, so the count
            // is 1 rather than 0.
            tapsInSession = 1
            return TapResult(bpmQuarter = null, isStable = false, tapCount = tapsInSession, intervalCount = 0)
        }

        // 超出允许范围的间隔直接丢弃
        if (!isPlausibleInterval(interval, quarterPerBeat)) {
            // lastTapMs has already moved to this tap, so the next interval is measured from it,
            // while the shown estimate stays as before.
            return buildResult()
        }

        // 有效间隔入队
        intervalsMs.addLast(interval)
        while (intervalsMs.size > config.historySize) intervalsMs.removeFirst()

        // 用“过滤后的平均间隔”估算四分音符率
        val filtered = filterOutliers(intervalsMs.toList(), config.outlierTolerance)
        val avgIntervalMs = averageOrNull(filtered) ?: return buildResult()

        // Example: a 500 ms average gives 120 in 4/4 and 60 in 6/8, where each beat is an eighth
        // note.
        val measuredQuarterBpm = 60_000.0 / avgIntervalMs * quarterPerBeat

        // EMA 平滑
        val nextSmoothed = when (val prev = smoothedBpm) {
            // Example with alpha 0.25: if the previous value is 120 and the new measure is 128,
            // the result is 120 + 0.25 × 8 = 122.
            null -> measuredQuarterBpm
            else -> prev + config.smoothingAlpha * (measuredQuarterBpm - prev)
        }

        smoothedBpm = nextSmoothed
        return buildResult()
    }

    private fun buildResult(): TapResult {
        val displayBpm = smoothedBpm?.roundToInt()
        val count = intervalsMs.size
        // Stability comes from the interval history, not from the smoothed BPM.
        val stable = isStable(intervalsMs.toList())
        return TapResult(
            bpmQuarter = displayBpm,
            isStable = stable,
            tapCount = tapsInSession,
            intervalCount = count
        )
    }

    /** 当前允许的每拍间隔区间（ms）。用于丢弃异常间隔，避免把离群点塞进历史。 */
    private fun isPlausibleInterval(intervalMs: Long, quarterPerBeat: Double): Boolean {
        val maxBeatBpm = config.maxQuarterBpm / quarterPerBeat
        val minBeatBpm = config.minQuarterBpm / quarterPerBeat
        // Example: in 4/4, 300 BPM gives a 200 ms minimum; in 2/2 the beat rate is 150, giving 400
        // ms; in 8ths the beat rate is 600, giving 100 ms.
        val minInterval = (60_000.0 / maxBeatBpm).roundToInt().coerceAtLeast(80)
        val maxInterval = (60_000.0 / minBeatBpm).roundToInt()
        return intervalMs in minInterval..maxInterval
    }

    private fun isStable(intervals: List<Long>): Boolean {
        if (intervals.size < config.stableAfterIntervals) return false
        val filtered = filterOutliers(intervals, config.outlierTolerance)
        if (filtered.size < config.stableAfterIntervals) return false
        val avg = averageOrNull(filtered) ?: return false
        val std = stdDev(filtered, avg)
        // Example: 500, 520 and 480 ms give a mean of 500 and a sample deviation of 20, so 0.04
        // passes 0.06.
        return (std / avg) <= config.stableCvThreshold
    }

    /**
     * 用中位数过滤离群点：
     * - 计算中位数 m
     * - 仅保留 [m*(1-tol), m*(1+tol)] 内的值
     */
    private fun filterOutliers(values: List<Long>, tolerance: Double): List<Long> {
        if (values.isEmpty()) return emptyList()
        val m = median(values)
        val lo = m * (1.0 - tolerance)
        val hi = m * (1.0 + tolerance)
        val kept = values.filter { it.toDouble() in lo..hi }
        // Example: for [500, 900] the median is 700 and the band is 595–805, so nothing is kept
        // and both values are returned.
        return if (kept.size >= 2) kept else values // 样本太少就别过滤得太狠
    }

    private fun median(values: List<Long>): Double {
        if (values.isEmpty()) return Double.NaN
        val sorted = values.sorted()
        val mid = sorted.size / 2
        return if (sorted.size % 2 == 0) {
            (sorted[mid - 1] + sorted[mid]).toDouble() / 2.0
        } else {
            sorted[mid].toDouble()
        }
    }

    private fun averageOrNull(values: List<Long>): Double? {
        if (values.isEmpty()) return null
        val sum = values.sumOf { it }
        return sum.toDouble() / values.size.toDouble()
    }

    private fun stdDev(values: List<Long>, mean: Double): Double {
        if (values.size < 2) return 0.0
        var sumSq = 0.0
        for (v in values) {
            val d = v.toDouble() - mean
            sumSq += d * d
        }
        // Divides by n−1, so this is the sample standard deviation.
        return sqrt(sumSq / (values.size - 1).toDouble())
    }
}
