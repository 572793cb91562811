/*
 * Smooths a float array toward each new input by linear interpolation over one frame period, with
 * every value clamped to 0..1. updateTarget writes the current interpolated point into the spare
 * start slot and the new input into the spare target slot. It then publishes both slot indices and
 * a version in one atomic int. currentInto reads the published slots and their time anchors
 * without a lock, and retries if the state int changed during the read.
 */
package com.dormerex.NewTuner.ui.components

import java.util.concurrent.atomic.AtomicInteger

/**
 * 帧率对齐的无锁插值缓冲。
 * updateTarget() 在高频输入线程写（不产生渲染用对象），
 * currentInto() 在渲染线程读（零分配）。
 */
class LerpBuffer(
    initialSize: Int,
    fps: Int
) {
    private val n: Int = initialSize.coerceAtLeast(1)
    /**
     * One frame period in nanoseconds; for example, fps 60 gives 16_666_666, and an fps of 0 or
     * less is treated as 1.
     */
    @Volatile private var frameNanos: Long = (1_000_000_000L / fps.coerceAtLeast(1)).coerceAtLeast(1L)

    // 双缓冲 + 版本号的无锁状态
    private val startA = FloatArray(n)
    private val startB = FloatArray(n)
    private val targetA = FloatArray(n)
    private val targetB = FloatArray(n)

    // 使用 Int 打包: [31..2] version, [1] startIdx, [0] targetIdx
    private val state = AtomicInteger(0)

    /**
     * These are the writer-side window anchors; the reader uses t0s/t1s, which are keyed by start
     * slot.
     */
    @Volatile private var t0: Long = System.nanoTime()
    @Volatile private var t1: Long = t0 + frameNanos
    // 按 start 槽位保存的锚点，与缓冲一起随 state 发布
    private val t0s = LongArray(2)
    private val t1s = LongArray(2)

    @Synchronized
    fun updateTarget(src: FloatArray) {
        val now = System.nanoTime()
        if (!inited) {
            // 第一次进来直接铺满，阻止插值从 0 -> 真值
            val last = minOf(src.size, n)
            for (i in 0 until last) {
                val v = clamp01(src[i])
                startA[i] = v; startB[i] = v
                targetA[i] = v; targetB[i] = v
            }
            // 尾部填 0
            for (i in last until n) { startA[i] = 0f; startB[i] = 0f; targetA[i] = 0f; targetB[i] = 0f }
            t0 = now
            t1 = now + frameNanos
            t0s[0] = now
            t1s[0] = now + frameNanos
            // Version 0 with both indices 0 packs to the int 0.
            state.set(makeState(ver = 0, tIdx = 0, sIdx = 0)) // start=A, target=A
            inited = true
            return
        }

        val s = state.get()
        val sIdx = startIdx(s)
        val tIdx = targetIdx(s)

        // frozenStart = 当前时刻的插值位置
        val frozenStart = if (sIdx == 0) startA else startB
        val frozenTarget = if (tIdx == 0) targetA else targetB

        // 写入“下一态”的 start、target，再原子切换
        val nextStartIdx = 1 - sIdx
        val nextTargetIdx = 1 - tIdx
        val outStart = if (nextStartIdx == 0) startA else startB
        val outTarget = if (nextTargetIdx == 0) targetA else targetB

        val tStart = t0
        // Example: 8_333_333 ns into a 16_666_666 ns window gives alpha 0.5, so start 0.2 and
        // target 0.6 freeze at 0.4.
        val alpha = ((now - tStart).toDouble() / (t1 - tStart).coerceAtLeast(1L)).coerceIn(0.0, 1.0).toFloat()

        // 先把当前插值点写入下一 start
        for (i in 0 until n) {
            val v0 = frozenStart[i]
            val v1 = frozenTarget[i]
            outStart[i] = clamp01(v0 + (v1 - v0) * alpha)
        }

        // 写入下一 target（用 src）
        val last = minOf(src.size, n)
        for (i in 0 until last) outTarget[i] = clamp01(src[i])
        for (i in last until n) outTarget[i] = 0f

        // 切换
        t0 = now
        t1 = now + frameNanos
        // The anchors are stored under the new start slot before the switch, so a reader pairs
        // them with the matching buffers.
        t0s[nextStartIdx] = now
        t1s[nextStartIdx] = now + frameNanos
        // The version wraps within 30 bits so it fits above the two index bits.
        val newVer = (version(s) + 1) and 0x3FFFFFFF
        state.set(makeState(newVer, nextTargetIdx, nextStartIdx))
    }

    fun currentInto(dst: FloatArray) {
        if (!inited) {
            for (i in dst.indices) dst[i] = 0f
            return
        }
        while (true) {
            val s1 = state.get()
            val sIdx = startIdx(s1)
            val tIdx = targetIdx(s1)
            val start = if (sIdx == 0) startA else startB
            val target = if (tIdx == 0) targetA else targetB

            val now = System.nanoTime()
            val tStart = t0s[sIdx]
            // Past the window end, alpha stays at 1 and the output holds the target.
            val alpha = ((now - tStart).toDouble() / (t1s[sIdx] - tStart).coerceAtLeast(1L)).coerceIn(0.0, 1.0).toFloat()

            val last = minOf(n, dst.size)
            for (i in 0 until last) {
                val v0 = start[i]
                val v1 = target[i]
                dst[i] = clamp01(v0 + (v1 - v0) * alpha)
            }
            for (i in last until dst.size) dst[i] = 0f

            val s2 = state.get()
            // An unchanged state int means no switch happened while the values were copied.
            if (s1 == s2) break
            // 读取期间状态已被切换，重新读取
        }
    }

    @Synchronized
    fun updateFpsSafe(newFps: Int) {
        frameNanos = (1_000_000_000L / newFps.coerceAtLeast(1)).coerceAtLeast(1L)
        if (inited) {
            // 把当前插值点冻结为新的起点，目标不变，按新帧率重锚定
            val s = state.get()
            val curTarget = if (targetIdx(s) == 0) targetA else targetB
            // Feeding the current target back in freezes the present point as the new start and
            // restarts the window at the new frame length; the nested call re-enters the same
            // monitor.
            updateTarget(curTarget)
            return
        }
        val now = System.nanoTime()
        // 简单重锚定，避免 alpha 抖动
        t0 = now
        t1 = now + frameNanos
        // version bump 防止极端撕裂
        val s = state.get()
        state.set(makeState((version(s) + 1) and 0x3FFFFFFF, targetIdx(s), startIdx(s)))
    }

    @Volatile private var inited = false

    private fun clamp01(v: Float): Float = if (v < 0f) 0f else if (v > 1f) 1f else v

    // state := [ version(30) | startIdx(1) | targetIdx(1) ]
    private fun makeState(ver: Int, tIdx: Int, sIdx: Int): Int =
        ((ver and 0x3FFFFFFF) shl 2) or (tIdx and 1) or ((sIdx and 1) shl 1)

    /**
     * Example: state 6 (binary 110) decodes to version 1, start slot 1 and target slot 0.
     */
    private fun startIdx(s: Int): Int = (s ushr 1) and 1
    private fun targetIdx(s: Int): Int = s and 1
    private fun version(s: Int): Int = (s ushr 2) and 0x3FFFFFFF
}
