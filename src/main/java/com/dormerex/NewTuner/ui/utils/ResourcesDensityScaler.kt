package com.dormerex.NewTuner.ui.utils

import android.content.Context
import android.content.res.Resources
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 动态调节应用内 Resources 的 density，本质就是把
 * [android.util.DisplayMetrics.density] / [android.util.DisplayMetrics.scaledDensity] /
 * [android.util.DisplayMetrics.densityDpi] 在运行时改写掉 —— 所有按 dp 缩放的
 * Compose / View 尺寸由此一起变化；scaledDensity 按当前 fontScale 跟随 density。
 *
 * 每次应用都从第一次捕获的 base 值重算，反复 apply 不会复利。
 */
object ResourcesDensityScaler {

    private var captured = false
    /**
     * Stays zero until the first capture; every expected value is computed from these.
     */
    var baseDensity = 0f
        private set
    private var baseDensityDpi = 0
    var baseFontScale = 1f
        private set

    /** 当前已应用到 Resources 的倍率（相对 base）。 */
    var appliedScale = 1f
        private set

    /** 首次调用会把系统原始 density / densityDpi / fontScale 抓进来。进程生命周期内只执行一次。 */
    fun captureBaseIfNeeded(context: Context) {
        if (captured) return
        val app = context.applicationContext
        val dm = app.resources.displayMetrics
        baseDensity = dm.density
        baseDensityDpi = dm.densityDpi
        baseFontScale = app.resources.configuration.fontScale
        captured = true
        appliedScale = 1f
    }

    /**
     * 按 [uiScale] 等比调整 density / densityDpi / scaledDensity（sp 会同步等比）。
     * 返回 true = 倍率真正发生了变化。
     * 倍率跟当前一样时返回 false；若 Resources 的值与预期不符，仍会补写一次。
     */
    fun apply(context: Context, uiScale: Float, epsilon: Float = 0.001f): Boolean {
        captureBaseIfNeeded(context)
        val app = context.applicationContext

        // 先看当前 Resources 和 uiScale 是否不一致；不一致才动
        val expectedDensity = baseDensity * uiScale
        // Rounded to a whole dpi, e.g. 440 at 1.1 gives 484.
        val expectedDpi = (baseDensityDpi * uiScale).roundToInt()
        val currentResources = context.resources.displayMetrics
        // Catches Resources that the system has reset to their original values while the scale
        // itself is unchanged.
        val densityStale = (currentResources.density - expectedDensity).let { Math.abs(it) >= epsilon } ||
            abs(currentResources.densityDpi - expectedDpi) >= 1
        val scaleChanged = (uiScale - appliedScale).let { abs(it) >= epsilon }

        if (!densityStale && !scaleChanged) return false

        // Both are written because the passed context may hold its own Resources, separate from
        // the application's.
        patchResources(context.resources, expectedDensity, expectedDpi)
        patchResources(app.resources, expectedDensity, expectedDpi)
        appliedScale = uiScale
        // A repair write with an unchanged scale still returns false.
        return scaleChanged
    }

    private fun patchResources(res: Resources, density: Float, densityDpi: Int) {
        val dm = res.displayMetrics
        dm.density = density
        dm.densityDpi = densityDpi
        // scaledDensity 跟 density 一起走，再乘以当前 fontScale
        dm.scaledDensity = density * res.configuration.fontScale
    }
}
