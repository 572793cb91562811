/*
 * Requests the highest suitable display refresh rate for the window hosting a Compose UI through
 * several layered channels: window layout attributes, API 35 window and view frame-rate methods
 * reached by reflection, and View#setFrameRate overloads also tried by reflection. HighRefreshHook
 * is the entry point. It runs ArrWindowControls to switch touch boost and power-saving balance for
 * the lifetime of the composition, starts one vote once the view has a display, and votes again
 * whenever that display changes. voteHighRefresh picks the fastest mode at the current resolution,
 * snaps its rate to a common step and pushes it through each channel in turn. Every log line goes
 * through logRefresh, which applies AppLog's per-key filtering and rate-limiting state.
 */
package com.dormerex.NewTuner.ui.tuner

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.FrameRateCategory
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.preferredFrameRate
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.delay
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

/**
 * 统一维护 UI 帧率与显示模式相关的“高刷投票”。
 * - 通过反射调用 API 35 的帧率接口（setFrameRateBoostOnTouchEnabled、setRequestedFrameRate 等）
 * - 兼容旧版：设置 window.attributes(preferredRefreshRate/modeId)
 * - 可选 targetHz：若提供则按目标刷新率投票（归一化到常见档位）
 */

private const val TAG_REFRESH = "Refresh"

@Composable
fun HighRefreshHook(enableHighRefresh: Boolean = true, targetHz: Float? = null) {
    val context = LocalContext.current
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Null when no Activity can be found along the context chain; in that case neither the vote
    // nor the display listener is set up.
    val window = remember(context) { context.findActivityCompat()?.window }
    val dm = remember(context) { context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager }

    // 进入时投票；离开时恢复省电设置
    ArrWindowControls(enableHighRefresh)

    // Runs again whenever the flag, target, view or window changes; the vote is deferred until the
    // view can report a display.
    LaunchedEffect(enableHighRefresh, targetHz, view, window) {
        if (enableHighRefresh && window != null) {
            runWhenDisplayReady(view) {
                voteHighRefresh(window, view, targetHz)
            }
        } else if (Build.VERSION.SDK_INT >= 35) {
            // 当不需要高刷时，恢复为默认请求
            clearRequestedFrameRateCompat(view)
        }
    }

    // The display listener exists only while high refresh is enabled and both the DisplayManager
    // and the window are available; otherwise the empty result further down is returned, because
    // DisposableEffect must always return a disposal object.
    DisposableEffect(enableHighRefresh, targetHz, window, view) {
        // 处理显示变化（转换 HDMI、折叠屏切屏等）
        if (enableHighRefresh && dm != null && window != null) {
            val displayListener = object : DisplayManager.DisplayListener {
                override fun onDisplayChanged(displayId: Int) {
                    // Only changes to the display that hosts this view trigger a new vote; events
                    // for other displays are ignored.
                    if (view.display?.displayId == displayId) voteHighRefresh(window, view, targetHz)
                }

                override fun onDisplayAdded(displayId: Int) {}
                override fun onDisplayRemoved(displayId: Int) {}
            }
            dm.registerDisplayListener(displayListener, null)
            return@DisposableEffect object : DisposableEffectResult {
                override fun dispose() {
                    dm.unregisterDisplayListener(displayListener)
                }
            }
        }

        // No-op disposal for the branch where no listener was registered.
        object : DisposableEffectResult {
            override fun dispose() {
            }
        }
    }
}

/**
 * 更细力度的窗口控制，不影响你原先的 HighRefreshHook 用法。
 * - 进入可见启用：setFrameRateBoostOnTouchEnabled(true) & setFrameRatePowerSavingsBalanced(false)
 * - 离开不可见恢复：setFrameRatePowerSavingsBalanced(true)
 */
@Composable
fun ArrWindowControls(enableHighRefresh: Boolean) {
    val ctx = LocalContext.current
    val activity = ctx.findActivityCompat()

    // Keyed only on the flag. Disposal switches balanced power savings back on, but touch boost
    // keeps whatever value was last set.
    DisposableEffect(enableHighRefresh) {
        // Captured once, so onDispose acts on the same window the effect changed.
        val win = activity?.window
        if (Build.VERSION.SDK_INT >= 35 && enableHighRefresh) {
            if (win != null) setFrameRatePowerSavingsBalancedCompat(win, false)
            if (win != null) setFrameRateBoostOnTouchEnabledCompat(win, true)
            // The onceKey makes logRefresh drop this line after the first time the key has been
            // added to AppLog.onceKeys.
            logRefresh(AppLog.Level.INFO, AppLog.Opts(onceKey = "arr.win.ctrl.on")) { "ARR window controls enabled" }
        }
        onDispose {
            if (Build.VERSION.SDK_INT >= 35 && enableHighRefresh) {
                if (win != null) setFrameRatePowerSavingsBalancedCompat(win, true)
                logRefresh(AppLog.Level.INFO, AppLog.Opts(onceKey = "arr.win.ctrl.off")) { "ARR window controls restored" }
            }
        }
    }
}

private fun voteHighRefresh(window: Window, root: View, targetHzNullable: Float?) {
    if (Build.VERSION.SDK_INT >= 35) {
        // 触控期间 UI 提前拉到短时低延迟高刷
        setFrameRateBoostOnTouchEnabledCompat(window, true)
    }
    // Looks the display up again by id through DisplayManager instead of using root.display
    // directly.
    val hwDm = root.context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    val display = root.display?.let { hwDm.getDisplay(it.displayId) }
    // When no display is available, no window attributes are touched and the API 35 view request
    // is reset before returning.
    if (display == null) {
        logRefresh(AppLog.Level.WARN, AppLog.Opts()) { "Display is null; skip refresh-rate preference." }

        // API 35 清除全局请求（避免停在最高档等待中）
        if (Build.VERSION.SDK_INT >= 35) clearRequestedFrameRateCompat(root)
        return
    }

    // 选分辨率匹配的最高刷新率 mode（若无匹配，刷新率退化到全局最大）
    val current = display.mode
    // Same physical resolution, highest rate. For example, with a current mode of 1080x2400 at 60
    // Hz and modes at 60, 90 and 120 Hz at that size plus 144 Hz at 1440x3200, the 120 Hz mode is
    // chosen.
    val bestMode =
        display.supportedModes.filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
            .maxByOrNull { it.refreshRate }

    // Fallback order: the best same-size mode, then the fastest mode of any size, then 60.
    val maxHz = bestMode?.refreshRate
        ?: display.supportedModes.maxOfOrNull { it.refreshRate }
        ?: 60f
    // Anything below 60 is raised to 60. For example, a targetHz of 48 becomes 60, and a null
    // target on a 119.88 Hz panel becomes 119.88, which the next step snaps to 120.
    val desiredHz = (targetHzNullable ?: maxHz).coerceAtLeast(60f)
    val finalHz = normalizeToCommonRates(desiredHz)

    // 旧路径：通过 window.attributes 投票（兼容）
    val lp = window.attributes
    lp.preferredRefreshRate = finalHz
    // The mode id is written only when a same-size mode exists; otherwise the window keeps its
    // previous preferred mode id.
    if (bestMode != null) {
        lp.preferredDisplayModeId = bestMode.modeId
    }
    // Assigning the attributes back to the window is the step that applies the changed fields.
    window.attributes = lp

    // API 35: 设置全局请求帧率
    if (Build.VERSION.SDK_INT >= 35) {
        setRequestedFrameRateCompat(root, finalHz)
    }

    // 一些厂商/库仍然通过 View#setFrameRate(...) 接管帧率。这里用反射尝试多种签名提升兼容性。
    val viewOk = callViewSetFrameRateCompat(root, finalHz)
    // findViewById searches only the subtree of root; when the content view is not found,
    // contentOk is false.
    val contentView = root.findViewById<ViewGroup?>(android.R.id.content)
    val contentOk = contentView?.let { callViewSetFrameRateCompat(it, finalHz) } ?: false
    val reflectOk = viewOk || contentOk

    // The fixed key and 1500 ms minimum interval mean repeated votes, such as a burst of
    // display-change callbacks, produce at most one log line per 1.5 s.
    logRefresh(
        AppLog.Level.INFO, AppLog.Opts(
            key = "arr.vote", minIntervalMs = 1500, extras = mapOf(
                "sdk" to Build.VERSION.SDK_INT,
                "displayId" to display.displayId,
                "size" to "${current.physicalWidth}x${current.physicalHeight}",
                "targetHz" to "%.1f".format(finalHz),
                "winPrefHz" to "%.1f".format(lp.preferredRefreshRate),
                "modeId" to lp.preferredDisplayModeId,
                "viewReflectOk" to reflectOk
            )
        )
    ) { "ARR vote applied" }
}

/**
 * If a display is already attached, the block runs on a later turn of the view's message queue.
 * Otherwise it runs at the next pre-draw pass, when layout is done and a display is normally
 * attached.
 */
private fun runWhenDisplayReady(root: View, block: () -> Unit) {
    if (root.display != null) {
        // 确保在主线程稍后执行，给 display 真正可用的机会
        root.post { block() }
    } else {
        // 如果 display 还是 null，再注册一次 PreDraw 监听（一次性）
        val vto = root.viewTreeObserver
        vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself before running the block, so the vote happens only
                // once; returning true lets the frame draw normally.
                vto.removeOnPreDrawListener(this)
                block()
                return true
            }
        })
    }
}

/** 计算当前显示器的最高刷新率档（常见 60/72/90/120/144/165/240 等），fallback 120 */
fun highestSupportedRefreshRate(context: Context, view: View? = null): Float {
    // Uses the view's display if it has one, else the first display reported by DisplayManager. It
    // returns 120 when there is no display or when any step throws, and 120 rather than 60 when no
    // modes exist. The fastest same-size mode is then raised to at least 60 and snapped to a
    // common step.
    return try {
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val display = view?.display?.let { dm.getDisplay(it.displayId) } ?: dm.displays.firstOrNull()
        ?: return 120f
        val current = display.mode
        val bestMode = display.supportedModes
            .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
            .maxByOrNull { it.refreshRate }
        val maxHz = bestMode?.refreshRate ?: display.supportedModes.maxOfOrNull { it.refreshRate } ?: 120f
        normalizeToCommonRates(maxHz.coerceAtLeast(60f))
    } catch (_: Throwable) {
        120f
    }
}

/** 归一化到常见刷新率档位（容差 ±1.5Hz） */
private fun normalizeToCommonRates(hz: Float): Float {
    // Snaps to the nearest step only within 1.5 Hz. For example, 119.88 becomes 120 (0.12 away),
    // 168.5 becomes 170 (1.5 away), and 110 stays 110 because the nearest steps are 10 Hz away.
    val steps = floatArrayOf(60f, 72f, 75f, 90f, 96f, 100f, 120f, 144f, 165f, 170f, 180f, 200f, 240f)
    val nearest = steps.minByOrNull { abs(it - hz) } ?: hz
    return if (abs(nearest - hz) <= 1.5f) nearest else hz
}

/**
 * Walks down the baseContext chain of ContextWrappers until it reaches an Activity; a context that
 * is not a wrapper ends the search with null.
 */
private fun Context.findActivityCompat(): Activity? {
    var ctx: Context? = this
    while (ctx != null && ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/** 按 AppLog 配置的开关、级别、频控、采样、突发与去重规则输出 Refresh 日志 */
private inline fun logRefresh(level: AppLog.Level, opts: AppLog.Opts, msg: () -> String) {
    // Checks run in order: global switch and level, once-key, every-Nth, sampling, burst tokens,
    // minimum interval, then dedup. Because the function is inline, the message lambda is built
    // only once all the cheaper checks have passed.
    val cfg = AppLog.cfg
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(TAG_REFRESH, level)) return
    val now = System.currentTimeMillis()
    // Without an explicit key, every call at the same level shares one state. For example, all
    // unkeyed WARN lines share "Refresh:WARN" for burst, interval and dedup limits.
    val key = opts.key ?: "$TAG_REFRESH:${level.name}"
    // The state is created on first use with a full set of burst tokens; this happens even for
    // calls that the once-key check rejects next.
    val state = AppLog.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
    // Emits only when the per-key counter is a multiple of N, and N below 1 counts as 1. With
    // everyNth = 3, calls 3, 6, 9 and so on get through.
    opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return }
    val sample = opts.sample ?: cfg.sampling[level]
    // A sample of 0.25 drops about 75% of calls; values outside 0..1 turn sampling off.
    if (sample != null && sample in 0.0..1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        // Once the window has elapsed, it restarts at now and the tokens are refilled to
        // burstAllow.
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // getAndDecrement returns the old count. With burstAllow = 3, calls one to three take the
        // count 3→2→1→0; the fourth sees 0, and its decrement is undone so the count stays at 0
        // while the call is counted as suppressed.
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    // Compared against state.lastTs, which this function only reads.
    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
        state.suppressed.incrementAndGet()
        return
    }
    val text = msg()
    // 去重窗口内与上一条消息相同则抑制
    if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && text == AppLog.lastMsgMap[key]) {
        state.suppressed.incrementAndGet()
        return
    }
    // This function never writes lastTs, lastMsgTs or lastMsgMap itself; the key and state are
    // passed on with the text.
    AppLog.emitWithState(level, TAG_REFRESH, opts, now, state, key, text)
}

/* ─────────────────────────────
 * API 35+: 反射封装
 * ───────────────────────────── */

/** Window.setFrameRatePowerSavingsBalanced(boolean) */
private fun setFrameRatePowerSavingsBalancedCompat(window: Window, balanced: Boolean) {
    // runCatching also catches a missing method or an invoke failure. Failures are logged at WARN
    // under the shared unkeyed WARN state.
    if (Build.VERSION.SDK_INT < 35) return
    runCatching {
        Window::class.java.getMethod("setFrameRatePowerSavingsBalanced", Boolean::class.javaPrimitiveType)
            .invoke(window, balanced)
    }.onFailure {
        logRefresh(
            AppLog.Level.WARN,
            AppLog.Opts(extras = mapOf("api" to "setFrameRatePowerSavingsBalanced", "enabled" to balanced))
        ) { "Window frame-rate power-savings toggle failed" }
    }
}

/** Window.setFrameRateBoostOnTouchEnabled(boolean) */
private fun setFrameRateBoostOnTouchEnabledCompat(window: Window, enabled: Boolean) {
    // Same pattern as the power-savings toggle, for the touch-boost switch.
    if (Build.VERSION.SDK_INT < 35) return
    runCatching {
        Window::class.java.getMethod("setFrameRateBoostOnTouchEnabled", Boolean::class.javaPrimitiveType)
            .invoke(window, enabled)
    }.onFailure {
        logRefresh(
            AppLog.Level.WARN,
            AppLog.Opts(extras = mapOf("api" to "setFrameRateBoostOnTouchEnabled", "enabled" to enabled))
        ) { "Window touch-boost toggle failed" }
    }
}

/** View.setRequestedFrameRate(float) / (int) 兼容 */
private fun setRequestedFrameRateCompat(view: View, hz: Float) {
    // The float overload is tried first, and onSuccess returns from the whole function because the
    // lambda is inline. Only if it fails is the int category overload used, with 0 when the HIGH
    // constant is missing. A failure there is logged once per view class.
    if (Build.VERSION.SDK_INT < 35) return
    val viewClass = view.javaClass
    // 先尝试 float 版本

    runCatching {
        viewClass.getMethod("setRequestedFrameRate", Float::class.javaPrimitiveType).invoke(view, hz)
    }.onSuccess { return }

    // 再尝试 int category 版本
    runCatching {
        // Class.fields lists public fields including inherited statics, so the constant is found
        // even when the view is a subclass.
        val field = viewClass.fields.firstOrNull { it.name == "REQUESTED_FRAME_RATE_CATEGORY_HIGH" }
        val category = field?.getInt(null) ?: 0
        viewClass.getMethod("setRequestedFrameRate", Int::class.javaPrimitiveType).invoke(view, category)
    }.onFailure {
        logRefresh(
            AppLog.Level.INFO,
            AppLog.Opts(onceKey = "req.fr.fail:${viewClass.name}")
        ) { "setRequestedFrameRate compat failed on ${viewClass.simpleName}" }
    }
}

/** 清除全局请求（设置为默认） */
private fun clearRequestedFrameRateCompat(view: View) {
    // Tries the int overload with the DEFAULT category (or 0), then the float overload with 0f; a
    // failure of that second attempt is ignored silently.
    if (Build.VERSION.SDK_INT < 35) return
    val viewClass = view.javaClass
    // 取 REQUESTED_FRAME_RATE_CATEGORY_DEFAULT，找不到时按 0 处理
    runCatching {
        val field = viewClass.fields.firstOrNull { it.name == "REQUESTED_FRAME_RATE_CATEGORY_DEFAULT" }
        val def = field?.getInt(null) ?: 0
        viewClass.getMethod("setRequestedFrameRate", Int::class.javaPrimitiveType).invoke(view, def)
    }.onFailure {
        // 退回 float 版本，以 0f 清除
        runCatching {
            viewClass.getMethod("setRequestedFrameRate", Float::class.javaPrimitiveType).invoke(view, 0f)
        }
    }
}

/**
 * 通过反射尽力让该 View 接管帧率：
 *  - 优先尝试 setFrameRate(float frameRate, int frameRateCompatibility, int changeFrameRateStrategy)
 *  - 回退到 setFrameRate(float, int)
 *  - frameRateCompatibility：0 = DEFAULT，1 = FRAME_RATE_COMPATIBILITY_FIXED_SOURCE
 *  - changeFrameRateStrategy：0 = ONLY_IF_SEAMLESS，1 = ALWAYS
 * 注：部分机型/框架忽略该调用。
 */
private fun callViewSetFrameRateCompat(view: View, targetHz: Float): Boolean {
    // 3-arg：优先 FIXED_SOURCE + ALWAYS，再退到 DEFAULT + ALWAYS
    val try3 = listOf<(View) -> Boolean>(
        {
            // The four attempts run in order: 3-arg FIXED_SOURCE, 3-arg DEFAULT, 2-arg
            // FIXED_SOURCE, 2-arg DEFAULT. A missing method and an exception thrown during invoke
            // both count as failure, and the first attempt that completes ends the search with
            // true.
            try {
                it.javaClass.getMethod(
                    "setFrameRate",
                    Float::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType
                ).invoke(it, targetHz, 1, 1) // 1=FIXED_SOURCE, 1=ALWAYS
                true
            } catch (_: Throwable) {
                false
            }
        }, {
            try {
                it.javaClass.getMethod(
                    "setFrameRate",
                    Float::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType
                ).invoke(it, targetHz, 0, 1) // 0=DEFAULT, 1=ALWAYS
                true
            } catch (_: Throwable) {
                false
            }
        })

    // 2-arg
    val try2 = listOf<(View) -> Boolean>(
        {
            try {
                it.javaClass.getMethod(
                    "setFrameRate",
                    Float::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType
                ).invoke(it, targetHz, 1) // 1=FIXED_SOURCE
                true
            } catch (_: Throwable) {
                false
            }
        }, {
            try {
                it.javaClass.getMethod(
                    "setFrameRate",
                    Float::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType
                ).invoke(it, targetHz, 0) // 0=DEFAULT
                true
            } catch (_: Throwable) {
                false
            }
        })

    (try3 + try2).forEach { call ->
        if (call(view)) {
            // The success line is logged once per view class.
            logRefresh(
                AppLog.Level.INFO, AppLog.Opts(onceKey = "reflect.ok:${view.javaClass.name}")
            ) { "View#setFrameRate via reflection OK on ${view.javaClass.simpleName}" }
            return true
        }
    }

    // Keyed per view class and limited to one line per 5 s, so repeated votes on the same view do
    // not flood the log.
    logRefresh(
        AppLog.Level.WARN, AppLog.Opts(
            key = "reflect.fail:${view.javaClass.name}",
            minIntervalMs = 5000,
            extras = mapOf("viewClass" to view.javaClass.name, "targetHz" to "%.1f".format(targetHz))
        )
    ) { "View#setFrameRate reflection: all attempts failed" }
    return false
}

/* ─────────────────────────────
 * 补充工具
 * ───────────────────────────── */

// 以 Modifier 方式投票高刷帧率类别，可选指定目标帧率
private fun Modifier.voteForHighRefresh(targetHz: Float? = null): Modifier {
    // The High category is always requested; a specific rate is added on top only when targetHz is
    // positive, so null, zero or negative values leave just the category.
    var m = preferredFrameRate(FrameRateCategory.High)
    if (targetHz != null && targetHz > 0) {
        m = m.preferredFrameRate(targetHz)
    }
    return m
}

/**
 * 等待稳定帧：先等待 warmFrames 帧，再静默 extraQuietMs 毫秒
 */
suspend fun waitForStableFrames(warmFrames: Int = 3, extraQuietMs: Long = 80) {
    // Each withFrameNanos call suspends until the next frame, so it needs a coroutine context that
    // has a MonotonicFrameClock, such as a LaunchedEffect. A warmFrames value of 0 or less skips
    // straight to the delay.
    for (i in 0 until warmFrames) {
        withFrameNanos { }
    }
    delay(extraQuietMs)
}
