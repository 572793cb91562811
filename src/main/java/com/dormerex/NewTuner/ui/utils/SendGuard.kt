/*
 * Rate-limits sends. Each canSend call is serialized by @Synchronized and checks three limits in
 * turn: a daily quota, then a global 30 s gap, then a 60 s gap per identifier. The send is
 * recorded only when all three pass, so a rejected call uses up nothing.
 */
package com.dormerex.NewTuner.ui.utils

import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object SendGuard {
    // 全局 30 秒内最多 1 条，同一标识 60 秒内最多 1 条
    private const val WINDOW_MS = 30_000L
    private const val PER_ID_WINDOW_MS = 60_000L
    private const val DAILY_MAX = 30

    private val lastGlobalMs = AtomicLong(0L)
    private val lastPerIdMs = ConcurrentHashMap<String, Long>()

    private val dayCounter = AtomicInteger(0)
    /**
     * Day of year that dayCounter belongs to; -1 makes the first tickDay reset the count.
     */
    private var dayOfYear = -1

    private fun today(): Int = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

    private fun tickDay() {
        val today = today()
        if (today != dayOfYear) {
            dayOfYear = today
            dayCounter.set(0)
        }
    }

    /** 检查是否允许发送；不允许时返回 false 与提示文案 */
    @Synchronized
    fun canSend(identifier: String): Pair<Boolean, String?> {
        tickDay()
        val now = System.currentTimeMillis()

        // 当日上限
        if (dayCounter.get() >= DAILY_MAX) {
            return false to "今日发送次数已达上限，请明天再试"
        }
        // 全局频率
        val lastGlobal = lastGlobalMs.get()
        if (now - lastGlobal < WINDOW_MS) {
            return false to "操作太频繁，请稍后再试"
        }
        // 同一标识频率
        val lastPer = lastPerIdMs[identifier] ?: 0L
        if (now - lastPer < PER_ID_WINDOW_MS) {
            // Integer division truncates. For example, a send 15,000 ms ago gives
            // (60000-15000)/1000 = 45 s, and 500 ms ago gives 59 s.
            val waitSec = ((PER_ID_WINDOW_MS - (now - lastPer)) / 1000).toInt()
            return false to "请稍后再试（${waitSec}s）"
        }
        // 通过：登记本次发送
        lastGlobalMs.set(now)
        lastPerIdMs[identifier] = now
        dayCounter.incrementAndGet()
        return true to null
    }
}
