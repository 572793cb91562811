/*
 * Picks between a two-pane and a single-pane tuner layout and renders the chosen one. Fold state
 * from WindowInfoTracker, Configuration screen sizes and estimated pane widths produce a raw
 * two-pane candidate. rememberStickyTrue then delays falling back to single pane until a hold time
 * has passed. The scaffold pads its content for system bars and cutouts, lays out either left and
 * right panes or a three-band column, and reports the main area's size to the view model through
 * updateLayout. logDebug is an inline, rate-limited debug logger that runs AppLog's gating chain
 * and is shared by every part of the file.
 */
package com.dormerex.NewTuner.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import com.dormerex.NewTuner.data.TunerMidStyle
import com.dormerex.NewTuner.data.TunerTopStyle
import com.dormerex.NewTuner.data.TunerUiState
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.common.rememberLandscapeSideSafeInsets
import com.dormerex.NewTuner.ui.components.PitchPoint
import com.dormerex.NewTuner.ui.debug.rememberRootInsetsPaddingCompat
import com.dormerex.NewTuner.ui.tuner.BottomSection
import com.dormerex.NewTuner.ui.tuner.LeftPaneLandscape
import com.dormerex.NewTuner.ui.tuner.MainDial
import com.dormerex.NewTuner.ui.tuner.RightPaneLandscape
import com.dormerex.NewTuner.ui.tuner.TopSection
import com.dormerex.NewTuner.ui.tuner.TunerViewModel
import com.dormerex.NewTuner.ui.tuner.isVisualHeightCloseToParent
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * Read only inside the layout-mode log message in WideOrTwoPaneScaffold; no layout decision in
 * this file depends on it.
 */
private const val KEEP_TWO_PANE_WHEN_SEPARATING_HINGE: Boolean = false

// 长边/短边之比达到该值即视为“近正方形或更宽”的窗口
private const val SIDE_RAIL_MIN_ASPECT_RATIO: Float = 1.0f

/**
 * 通用工具：从 Context 向上查找 Activity。
 */
private fun findActivity(context: Context): Activity? {
    // Unwraps ContextWrapper layers through baseContext until an Activity appears; a Context that
    // is not a wrapper ends the loop.
    var ctx: Context? = context
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    // A null result makes rememberFoldState publish a default FoldState instead of tracking folds.
    return null
}

/**
 * 以 DEBUG 级别输出受限流控制的日志：依次经过开关、once、everyNth、采样、突发令牌、最小间隔与去重检查。
 */
private inline fun logDebug(tag: String, opts: AppLog.Opts, message: () -> String) {
    val log = AppLog
    val level = AppLog.Level.DEBUG
    val cfg = log.cfg
    // These gates run before the message lambda is invoked, so a call that is switched off, below
    // the minimum level or toggled off for this tag builds no string.
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return
    val now = System.currentTimeMillis()
    // Without an explicit key, every call from one tag shares a single state, e.g. all
    // "TunerLayout" calls share counters, tokens and timestamps.
    val key = opts.key ?: "$tag:${level.name}"
    val states = log.states
    // Creates the per-key state lazily with a full token count; if two threads race, putIfAbsent
    // returns the state stored first, so both threads use the same object.
    val keyState = states[key] ?: run {
        val created = AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        states.putIfAbsent(key, created) ?: created
    }
    val onceKey = opts.onceKey
    // The onceKey is recorded before the later gates run, so a call dropped by sampling or the
    // burst limit still uses up its single chance to log.
    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
    val everyNth = opts.everyNth
    // The counter rises on every call that reaches this point, and only multiples pass; with
    // everyNth = 3, calls 1 and 2 drop and call 3 logs. maxOf(1, …) makes zero or negative values
    // log every call.
    if (everyNth != null && keyState.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return
    val sample = opts.sample ?: cfg.sampling[level]
    // A per-call sample overrides the per-level one, and values outside 0..1 turn sampling off;
    // with sample = 0.25, a call passes only when the random draw in [0,1) is at most 0.25.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    // Token bucket: once burstWindowMs has passed since windowStart, the window restarts with
    // burstAllow tokens.
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (now - keyState.windowStart.get() >= cfg.burstWindowMs) {
            keyState.windowStart.set(now)
            keyState.tokens.set(cfg.burstAllow)
        }
        // The token is taken first and put back when none was left, so the count settles at zero
        // instead of going negative; with burstAllow = 5, the sixth call in one window is counted
        // as suppressed.
        if (keyState.tokens.getAndDecrement() <= 0) {
            keyState.tokens.incrementAndGet()
            keyState.suppressed.incrementAndGet()
            return
        }
    }
    // The per-call minimum interval overrides the default and is measured from keyState.lastTs;
    // calls inside it are only counted and never build their message.
    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minInterval > 0L && now - keyState.lastTs.get() < minInterval) {
        keyState.suppressed.incrementAndGet()
    } else if (cfg.dedupWindowMs > 0L && now - keyState.lastMsgTs.get() <= cfg.dedupWindowMs) {
        val msg = message()
        if (msg == log.lastMsgMap[key]) {
            keyState.suppressed.incrementAndGet()
        } else {
            log.emitWithState(level, tag, opts, now, keyState, key, msg)
        }
    } else {
        log.emitWithState(level, tag, opts, now, keyState, key, message())
    }
}

/**
 * 记住并观察折叠状态（使用 WindowInfoTracker，并在生命周期流上收集）。
 */
@Composable
fun rememberFoldState(): FoldState {
    val context = LocalContext.current
    // windowLayoutInfo needs an Activity, so the lookup is remembered per Context to avoid walking
    // the wrapper chain on every recomposition.
    val activity = remember(context) { findActivity(context) }
    val view = LocalView.current
    // Both the activity and this lifecycle owner are produceState keys, so collection restarts
    // when either of them changes.
    val owner = view.findViewTreeLifecycleOwner()
    // Callers see a default FoldState until the first layout info arrives, and again whenever the
    // activity or owner is missing.
    return produceState(initialValue = FoldState(), activity, owner) {
        if (activity == null || owner == null) { value = FoldState(); return@produceState }
        val tracker = WindowInfoTracker.getOrCreate(context)
        // flowWithLifecycle collects only while the lifecycle is at least STARTED, and
        // collectLatest drops unfinished work on an older emission when a newer one arrives.
        tracker.windowLayoutInfo(activity)
            .flowWithLifecycle(owner.lifecycle)
            .collectLatest { info ->
                val features = info.displayFeatures
                // The orientation comes only from the first FoldingFeature, while the two flags
                // below look at every feature.
                val hinge = features.filterIsInstance<FoldingFeature>().firstOrNull()

                val isFold = features.any { it is FoldingFeature }

                // Requires a FLAT hinge, so a half-opened fold reports false even when its
                // isSeparating flag is true.
                val separating = features.any {
                    it is FoldingFeature && it.state == FoldingFeature.State.FLAT && it.isSeparating
                }

                // A window with no folding feature yields isFoldDevice = false, isSeparating =
                // false and a null orientation.
                value = FoldState(
                    isFoldDevice = isFold,
                    isSeparating = separating,
                    hingeOrientation = hinge?.orientation
                )
            }
    }.value
}

/**
 * 便捷判断：是否在“竖向分隔（vertical）”铰链下。
 */
@Composable
fun rememberIsSeparatingVertically(): Boolean {
    // True only when a flat separating hinge is vertical, which splits the window into left and
    // right parts.
    val state = rememberFoldState()
    return state.isSeparating && state.hingeOrientation == FoldingFeature.Orientation.VERTICAL
}

/**
 * 物理方向是否为横屏：仅使用 Display.rotation 判定，不依赖布局尺寸差异。
 * enabled 为 false 时直接返回 false；否则返回 true 当且仅当 rotation 为 Surface.ROTATION_90 或 ROTATION_270。
 */
@Composable
fun rememberPhysicalLandscape(enabled: Boolean): Boolean {
    // When disabled, nothing is remembered and no listener is registered.
    if (!enabled) return false
    val context = LocalContext.current
    val view = LocalView.current
    val displayManager = remember(context) { context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager }
    // Starts from the view's display rotation, or ROTATION_0 while the view has no display.
    val rotationState = remember { mutableStateOf(view.display?.rotation ?: Surface.ROTATION_0) }

    // Keyed on view and displayManager; onDispose removes both listeners before any new ones are
    // registered.
    DisposableEffect(view, displayManager) {
        // Display callbacks are delivered on the main looper, so the state write happens on the
        // main thread.
        val mainHandler = Handler(Looper.getMainLooper())
        val displayListener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = Unit
            override fun onDisplayRemoved(displayId: Int) = Unit
            // Filters by display id, so changes on other displays leave the rotation unchanged.
            override fun onDisplayChanged(displayId: Int) {
                val display = view.display
                if (display != null && display.displayId == displayId) {
                    rotationState.value = display.rotation
                }
            }
        }
        displayManager.registerDisplayListener(displayListener, mainHandler)

        // A second source: rotation is re-read on every layout pass of the view, independent of
        // display callbacks.
        val onLayoutChange = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            rotationState.value = view.display?.rotation ?: Surface.ROTATION_0
        }
        view.addOnLayoutChangeListener(onLayoutChange)
        // Reads the rotation once right after registering, so a change between remember and the
        // effect's start is not missed.
        rotationState.value = view.display?.rotation ?: Surface.ROTATION_0
        onDispose {
            view.removeOnLayoutChangeListener(onLayoutChange)
            displayManager.unregisterDisplayListener(displayListener)
        }
    }
    // Only the quarter turns count as landscape: 90 or 270 gives true, and 0 or 180 gives false.
    return rotationState.value == Surface.ROTATION_90 || rotationState.value == Surface.ROTATION_270
}

/**
 * 进入双栏布局的纯判定（不改状态）。
 */
@Composable
private fun computeTwoPaneCandidate(
    paneWidth: Dp,
    paneHeight: Dp,
    horizontalPadding: Dp,
    contentGap: Dp
): Boolean {
    val cfg = LocalConfiguration.current
    // 窗格宽大于高视为横屏
    val isLandscape = paneWidth > paneHeight
    // The tiers and the aspect ratio use Configuration screen dp, while isLandscape above compares
    // the pane size passed in.
    val sw = cfg.screenWidthDp
    val sh = cfg.screenHeightDp
    // coerceAtLeast(1) guards against a zero side; for an 800 x 360 screen the ratio is 800 / 360
    // ≈ 2.22.
    val aspect = maxOf(sw, sh).toFloat() / minOf(sw, sh).coerceAtLeast(1).toFloat()
    val isNearSquareOrWider = aspect >= SIDE_RAIL_MIN_ASPECT_RATIO
    // The minimum half width grows with screen width; for example, sw = 720 falls in the 700 tier
    // and needs 300dp per side.
    val minSidePaneWidth = when {
        sw >= 900 -> 340.dp
        sw >= 800 -> 320.dp
        sw >= 700 -> 300.dp
        sw >= 600 -> 280.dp
        sw >= 520 -> 240.dp
        sw >= 440 -> 200.dp
        else -> 180.dp
    }
    fun hasEnoughTwoPaneWidth(): Boolean {
        // Removes padding from both edges and one gap, then halves; paneWidth 688, padding 15 and
        // gap 12 give (688 − 30 − 12) / 2 = 323dp.
        val halfWidth = (paneWidth - (horizontalPadding * 2) - contentGap) / 2
        return halfWidth >= minSidePaneWidth
    }
    // Each call to rememberFoldState starts its own collection, separate from the scaffold's.
    val foldState = rememberFoldState()

    // 折叠设备处于分隔状态时只看铰链方向；否则要求横屏
    val overTwoPaneCondition = if (foldState.isFoldDevice && foldState.isSeparating) {
        // For a flat separating fold, landscape is not required: a vertical hinge only needs
        // enough width, and a horizontal or null orientation rules out two panes.
        val hingeAllowsTwoPane = when (foldState.hingeOrientation) {
            FoldingFeature.Orientation.VERTICAL -> hasEnoughTwoPaneWidth()
            // 横向分隔时不启用双栏
            FoldingFeature.Orientation.HORIZONTAL -> false
            else -> false
        }
        hingeAllowsTwoPane && isNearSquareOrWider
    } else {
        // Without a separating hinge, the pane must be wider than tall and each half must reach
        // the tier minimum.
        isLandscape && hasEnoughTwoPaneWidth() && isNearSquareOrWider
    }
    // 计算条件当前是否满足
    return overTwoPaneCondition
}

/**
 * 粘性判定：raw 变为 true 时立即切到 true；raw 变为 false 时，仅当距上次切换已超过保持时间才回到 false。
 */
@Composable
private fun rememberStickyTrue(raw: Boolean, holdMs: Long = 800L): Boolean {
    // Seeded from the first raw value, so the first composition shows raw directly with no delay.
    val state = remember { mutableStateOf(raw) }
    // Starts at composition time, so a false that arrives within holdMs of the first composition
    // also waits out the remainder.
    val lastSwitchTime = remember { mutableLongStateOf(System.currentTimeMillis()) }

    // 仅在 raw 变化时检查一次，避免对同一输入重复触发
    LaunchedEffect(raw) {
        // The effect is keyed on raw, so it runs only when raw changes. If raw turns false before
        // holdMs has passed, the result stays true until the rest of holdMs has elapsed, unless raw
        // changes again first.
        val now = System.currentTimeMillis()
        val curr = state.value
        // A switch to true happens at once and restarts the hold timer.
        if (raw && !curr) {
            state.value = true
            lastSwitchTime.longValue = now
            logDebug("TunerSticky", AppLog.Opts(minIntervalMs = 1000)) { "sticky change -> true (raw=$raw, holdMs=$holdMs)" }
        } else if (!raw && curr) {
            // Only the rest of the hold is waited: if the switch to true was 300ms ago and holdMs
            // is 800, the wait is 500ms. If raw turns true during the delay, the restarted effect
            // cancels it and finds curr already true.
            val wait = holdMs - (now - lastSwitchTime.longValue)
            if (wait > 0L) delay(wait)
            state.value = false
            lastSwitchTime.longValue = System.currentTimeMillis()
            logDebug("TunerSticky", AppLog.Opts(minIntervalMs = 1000)) { "sticky change -> false (raw=$raw, holdMs=$holdMs)" }
        }
    }

    // Reading the state during composition makes callers recompose when the delayed change lands.
    return state.value
}

/**
 * WideOrTwoPaneScaffold：宽屏/双栏自适应的容器模板。
 *
 * 职责：
 * - 计算顶部状态栏与底部导航栏的安全边距，避免内容被系统区域覆盖
 * - 基于折叠状态、屏幕比例与可用宽度，判定是否使用双栏布局
 * - 双栏模式：左右排列 Tab 面板与仪表盘，并上报布局尺寸
 *
 * 参数说明：
 * - uiState / topStyle / midStyle / pitchHistory：来自父级的 UI 状态与样式
 * - guardedRefToggle：参考音播放切换的守卫回调
 * - viewModel：用于上报布局尺寸、驱动交互效果
 * - extraBottomPadding：额外底部边距
 * - onOpenLogin / onOpenMemberDetail：导航回调（透传到仪表盘）
 * - content：叠加在场景之上的 UI 插槽
 */
@Composable
fun WideOrTwoPaneScaffold(
    uiState: TunerUiState,
    topStyle: TunerTopStyle,
    midStyle: TunerMidStyle,
    pitchHistory: List<PitchPoint>,
    guardedRefToggle: () -> Unit,
    viewModel: TunerViewModel,
    extraBottomPadding: Dp = 0.dp,
    onOpenLogin: () -> Unit,
    onOpenMemberDetail: () -> Unit,
    content: @Composable BoxScope.() -> Unit = {},
) {
    // The two-pane sizes use this box's maxWidth and maxHeight, while the mode decision uses
    // Configuration screen dp.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val cfg = LocalConfiguration.current
        val min = minOf(cfg.screenWidthDp, cfg.screenHeightDp)
        val screenWidth = cfg.screenWidthDp.dp
        val screenHeight = cfg.screenHeightDp.dp
        // Orientation comes from Configuration here, whereas computeTwoPaneCandidate decides
        // landscape by comparing pane width and height.
        val isLandscape = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE
        val sw = cfg.screenWidthDp
        val sh = cfg.screenHeightDp
        // Same max/min aspect formula as computeTwoPaneCandidate, with the shorter side clamped to
        // at least 1.
        val aspect = maxOf(sw, sh).toFloat() / minOf(sw, sh).coerceAtLeast(1)
        val isNearSquareOrWider = aspect >= SIDE_RAIL_MIN_ASPECT_RATIO
        // Responsive padding/contentGap
        val horizontalPadding: Dp
        val contentGap: Dp
        // Padding and gap tiers by screen width; sw = 600 falls in the 520 tier and gives 10dp
        // padding and an 8dp gap.
        when {
            sw >= 640 -> { horizontalPadding = 15.dp; contentGap = 12.dp }
            sw >= 520 -> { horizontalPadding = 10.dp; contentGap = 8.dp }
            else      -> { horizontalPadding = 8.dp;  contentGap = 6.dp }
        }

        // Responsive side rail
        val sideRailWidth = if (isLandscape) {
            // The rail width exists only in landscape and depends on the shorter screen side: 80dp
            // from 390dp upward, otherwise 68dp.
            if (min >= 390) 80.dp else 68.dp
        } else 0.dp
        val sideEdgePadding = if (isLandscape) 16.dp else 0.dp
        // An estimate for the candidate check only; a landscape 800 x 400 screen gives 800 − 80 −
        // 2·16 = 688dp.
        val paneWidth = screenWidth - sideRailWidth - (sideEdgePadding * 2)
        val paneHeight = screenHeight

        // 顶部状态栏 + 底部导航栏区域的安全内边距（上/下方向）
        val statusBarInsets = WindowInsets.systemBars.union(WindowInsets.displayCutout)
            .only(WindowInsetsSides.Top + WindowInsetsSides.Bottom)
            .asPaddingValues()
        // A second inset source from the root view, so the larger of the two readings can be used
        // for each edge.
        val compatInsetsPadding = rememberRootInsetsPaddingCompat(
            WindowInsetsCompat.Type.statusBars()
                or WindowInsetsCompat.Type.navigationBars()
                or WindowInsetsCompat.Type.displayCutout()
        )
        // Each edge takes the larger inset; at the bottom, extraBottomPadding acts as a floor
        // rather than being added, so a 24dp bar with 56dp extra gives 56dp.
        val topInset = maxOf(statusBarInsets.calculateTopPadding(), compatInsetsPadding.calculateTopPadding())
        val bottomInset = maxOf(statusBarInsets.calculateBottomPadding(), compatInsetsPadding.calculateBottomPadding(), extraBottomPadding)
        val foldState = rememberFoldState()
        // —— 布局判定（横屏且比例足够时直接双栏，横向分隔的铰链除外）——
        val forceSideRailByAspect = isLandscape && isNearSquareOrWider &&
            !(foldState.isFoldDevice && foldState.isSeparating &&
              foldState.hingeOrientation == FoldingFeature.Orientation.HORIZONTAL)
        // Landscape with enough aspect ratio goes straight to two panes and skips the width check,
        // unless a flat separating hinge is horizontal.
        val rawIsTwoPaneCandidate = if (forceSideRailByAspect) {
            true
        } else {
            computeTwoPaneCandidate(paneWidth, paneHeight, horizontalPadding, contentGap)
        }
        // Entering two panes is immediate, while leaving waits out the 800ms hold.
        val isTwoPaneLayout = rememberStickyTrue(rawIsTwoPaneCandidate, 800L)

        // 状态变化日志：记录双栏状态切换
        LaunchedEffect(isTwoPaneLayout) {
            // Runs each time the sticky mode flips and logs the inputs as they were in that
            // composition, throttled to one entry per 500ms.
            logDebug("TunerLayout", AppLog.Opts(minIntervalMs = 500)) {
                "layout mode=${if (isTwoPaneLayout) "two-pane" else "single-pane"}; " +
                        "side-rail=$forceSideRailByAspect; " +
                        "candidate=$rawIsTwoPaneCandidate; " +
                        "ratio=$aspect; " +
                        "near-square=$isNearSquareOrWider; " +
                        "fold=${foldState.isFoldDevice}; " +
                        "sep=${foldState.isSeparating}; " +
                        "keep-on-hinge=$KEEP_TWO_PANE_WHEN_SEPARATING_HINGE; " +
                        "size=${paneWidth}x${paneHeight}"
            }
        }
        // Side safe insets apply only in single-pane mode; two panes use the inner 15dp padding
        // instead.
        val landscapeSafePadding = if (isTwoPaneLayout) PaddingValues() else rememberLandscapeSideSafeInsets()
        val innerHorizontalPadding = 15.dp
        val innerVerticalPadding = 15.dp
        // Padding is applied in order: top and bottom system insets, then side safe insets, then
        // inner padding in two-pane mode only. The onTabSelected lambda inside also stops the
        // reference tone when uiState says it is playing.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent)
                // 顶部按实际状态栏高度避让，底部按导航栏高度避让，避免被系统区域覆盖
                .padding(top = topInset, bottom = bottomInset)
                // 非两栏模式下留出左右安全边距（两栏时为零）
                .padding(landscapeSafePadding)
                .padding(
                    start = if (isTwoPaneLayout) innerHorizontalPadding else 0.dp,
                    top = if (isTwoPaneLayout) innerVerticalPadding else 0.dp,
                    end = if (isTwoPaneLayout) innerHorizontalPadding else 0.dp,
                    bottom = if (isTwoPaneLayout) innerVerticalPadding else 0.dp
                )
        ) {
            // 统一的 Tab 选择入口：记录日志并同步播放守卫
            val onTabSelected: (Int) -> Unit = { idx ->
                logDebug("TunerUI", AppLog.Opts(minIntervalMs = 1000)) { "tab select index=${idx}" }
                viewModel.onTabSelected(idx)
                if (uiState.isRefTonePlaying) viewModel.onRefTonePlayToggled(false)
            }
            // Branches on the debounced mode, not on the raw candidate, so the layout can remain
            // two-pane for up to the hold time after the conditions fail.
            if (isTwoPaneLayout) {
                // —— 双栏布局 ——
                // 计算两栏的尺寸：左右各占一半宽度，高度占满。
                val paneWidth = (this@BoxWithConstraints.maxWidth - (innerHorizontalPadding * 2) - contentGap) / 2
                // Removes both system insets and inner padding twice; maxHeight 400 with a 24dp
                // top inset and no bottom inset gives 400 − 24 − 30 = 346dp.
                val paneHeight = this@BoxWithConstraints.maxHeight - topInset - bottomInset - (innerVerticalPadding * 2)

                // 左侧面板可视高度是否接近父容器
                val paneVisualHeightCloseToParent = isVisualHeightCloseToParent(paneHeight, paneWidth)

                // 第 2 个 Tab、第 1 个 Tab 的度盘类样式，或第 1 个 Tab 的频谱类样式且可视高度接近父容器时，使用同尺寸方框
                val isSpectralStyle = midStyle == TunerMidStyle.HISTORY || midStyle == TunerMidStyle.SPECTRUM || midStyle == TunerMidStyle.HEATMAP
                // A square is used for tab 1; for tab 0 with a dial-like style; and for tab 0 with
                // a history, spectrum or heatmap style when the pane height is close to its
                // parent.
                val shouldDrawMinGuardSquare = uiState.selectedTabIndex == 1 ||
                    (uiState.selectedTabIndex == 0 && (midStyle == TunerMidStyle.DIAL || midStyle == TunerMidStyle.DIALMETER || midStyle == TunerMidStyle.INSTRUMENT_GUIDE)) ||
                    (uiState.selectedTabIndex == 0 && isSpectralStyle && paneVisualHeightCloseToParent)
                // In square mode the side is the shorter pane dimension; 379 x 346 gives a 346dp
                // square.
                val minGuardSide = if (shouldDrawMinGuardSquare) minOf(paneWidth, paneHeight) else paneHeight.coerceAtLeast(0.dp)

                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(contentGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 左栏：顶部 Tab 组件
                    Box(modifier = Modifier.width(paneWidth).height(if (shouldDrawMinGuardSquare) minGuardSide else paneHeight)) {
                        // The left pane is as tall as the square side, or the full height
                        // otherwise, and the Row centres it vertically.
                        LeftPaneLandscape(
                                modifier = Modifier.fillMaxSize(),
                                uiState = uiState,
                                selectedTab = uiState.selectedTabIndex,
                                onTabSelected = onTabSelected,
                                onOctaveChange = { viewModel.onRefOctaveChanged(it) },
                                style = topStyle
                            )
                        }
                    // 右栏：参考音 + 主度盘
                    Box(modifier = Modifier.width(paneWidth).height(paneHeight)) {
                        // In square mode the right content shrinks to a centred square inside the
                        // full-size pane box, so both panes share one side length.
                        val rightPaneModifier = if (shouldDrawMinGuardSquare) Modifier.size(minGuardSide).align(Alignment.Center) else Modifier.fillMaxSize()
                        Box(modifier = rightPaneModifier) {
                            // Forwards the main area size it reports to viewModel.updateLayout,
                            // logging at most once per 500ms.
                            RightPaneLandscape(
                                modifier = Modifier.fillMaxSize(),
                                uiState = uiState,
                                onRefSelected = { viewModel.onRefNoteChanged(it) },
                                onToggleRef = guardedRefToggle,
                                onMainSizeKnownPx = { w, h ->
                                    logDebug("TunerLayout", AppLog.Opts(minIntervalMs = 500)) { "updateLayout(two-pane) w=$w, h=$h" }
                                    viewModel.updateLayout(w, h)
                                },
                                midStyle = midStyle,
                                pitchHistory = pitchHistory,
                                viewModel = viewModel,
                                onOpenLogin = onOpenLogin,
                                onOpenMemberDetail = onOpenMemberDetail
                            )
                        }
                    }
                }
            } else {
                // —— 单栏布局 ——
                // 以页面实际高度为基准，用 Column 的 weight 分配：上 26% / 中 60% / 下 14%。
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = innerHorizontalPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 上部：顶部 Tab 组件
                    TopSection(
                        modifier = Modifier
                            .weight(0.26f)
                            .fillMaxWidth(),
                        uiState = uiState,
                        selectedTab = uiState.selectedTabIndex,
                        onTabSelected = onTabSelected,
                        style = topStyle
                    )
                    // 中部：指针度盘
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(0.60f),
                        contentAlignment = Alignment.Center
                    ) {
                        // These are the middle band's constraints, which receives 60% of the
                        // column height; a 700dp column gives it 420dp.
                        val pageContentWidth = maxWidth
                        val pageContentHeight = maxHeight
                        val spacerHeight = (pageContentHeight * 0f).coerceAtLeast(0.dp)

                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Spacer(modifier = Modifier.height(spacerHeight))

                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                                contentAlignment = Alignment.Center
                            ) {

                                // 首次/尺寸变化时上报中部容器尺寸
                                LaunchedEffect(pageContentWidth, pageContentHeight) {
                                    logDebug("TunerLayout", AppLog.Opts(minIntervalMs = 500)) {
                                        "updateLayout(single-pane) w=$pageContentWidth, h=$pageContentHeight"
                                    }
                                    viewModel.updateLayout(pageContentWidth.value, pageContentHeight.value)
                                }

                                // The diameter comes from uiState.layout, not from this box's
                                // measured size.
                                MainDial(
                                    dialDiameter = uiState.layout.dialDiameter,
                                    uiState = uiState,
                                    onRefNoteChanged = { note -> viewModel.onRefNoteChanged(note) },
                                    onToggleRef = guardedRefToggle,
                                    midStyle = midStyle,
                                    pitchHistory = pitchHistory,
                                    viewModel = viewModel,
                                    onOpenLogin = onOpenLogin,
                                    onOpenMemberDetail = onOpenMemberDetail
                                )
                            }
                        }
                    }
                    // 下部：八度调节
                    BottomSection(
                        modifier = Modifier
                            .weight(0.14f)
                            .fillMaxWidth(),
                        uiState = uiState,
                        onOctaveChange = { viewModel.onRefOctaveChanged(it) }
                    )
                }
            }
            // 顶层覆盖：承接外部传入的覆盖层
            content()
        }
    }
}
