/*
 * Dumps window insets to Logcat from the View side (WindowInsetsCompat) and the Compose side
 * (WindowInsets), draws coloured bands to check inset thickness by eye, and turns root-view insets
 * into PaddingValues. Both loggers set an OnApplyWindowInsetsListener on LocalView, call
 * requestApplyInsets so a dispatch happens at once, and set the listener to null on dispose. A
 * view holds one such listener, so the two loggers used on the same view replace each other.
 * rememberRootInsetsPaddingCompat registers through addInsetsCallback/removeInsetsCallback
 * instead. Pixels become dp by dividing by density.
 */
package com.dormerex.NewTuner.ui.debug

import android.util.Log
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.mandatorySystemGestures
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.systemBarsIgnoringVisibility
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.tappableElement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.dormerex.NewTuner.ui.common.addInsetsCallback
import com.dormerex.NewTuner.ui.common.removeInsetsCallback

/**
 * 调试 Insets 的小工具集合。
 *
 * 使用方式:
 *  1) [InstallInsetsLogger] 在首次组合 + 每次 root view 收到 insets 时把各类 insets 打印到 Logcat。
 *  2) 临时把 Modifier.[insetProbe] 挂到某个容器,
 *     会在顶端/底端 inset 区域画半透明色块, 方便目测。
 *  3) 默认 tag 为 "InsetsDebug", Logcat 过滤这个 tag 就行。
 */

private const val TAG = "InsetsDebug"

/** 把 Px 转成 Dp。 */
private fun Int.toDp(density: Float): Float = this / density

/**
 * Uses the default locale through String.format, so 24.0f prints "24.0", or "24,0" where the
 * locale uses a decimal comma.
 */
private fun format1(v: Float): String = "%.1f".format(v)

/**
 * Each side is divided by density, e.g. top=63px at density 2.625 gives "t=24.0dp".
 */
private fun dumpInset(density: Float, i: Insets): String =
    "l=${format1(i.left.toDp(density))}dp " +
        "t=${format1(i.top.toDp(density))}dp " +
        "r=${format1(i.right.toDp(density))}dp " +
        "b=${format1(i.bottom.toDp(density))}dp"

/**
 * Returns one header line plus nine rows, each ending in a newline, all prefixed by the caller's
 * label.
 */
private fun WindowInsetsCompat.dump(prefix: String, density: Float): String {
    // getInsets follows current visibility, so hidden bars read as zero, while
    // getInsetsIgnoringVisibility on the next line reports the bars as if they were shown.
    val sbV = getInsets(WindowInsetsCompat.Type.systemBars())
    val sbV2 = getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
    val nav = getInsets(WindowInsetsCompat.Type.navigationBars())
    val sta = getInsets(WindowInsetsCompat.Type.statusBars())
    val cut = getInsets(WindowInsetsCompat.Type.displayCutout())
    val gestures = getInsets(WindowInsetsCompat.Type.systemGestures())
    return buildString {
        appendLine("[$prefix] WindowInsetsCompat")
        appendLine("  systemBars:            ${dumpInset(density, sbV)}")
        appendLine("  systemBars(ign vis):   ${dumpInset(density, sbV2)}")
        appendLine("  statusBars:            ${dumpInset(density, sta)}")
        appendLine("  navigationBars:        ${dumpInset(density, nav)}")
        appendLine("  displayCutout:         ${dumpInset(density, cut)}")
        appendLine("  systemGestures:        ${dumpInset(density, gestures)}")
        appendLine("  mandatoryGestures:     ${dumpInset(density, getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()))}")
        appendLine("  tappableElement:       ${dumpInset(density, getInsets(WindowInsetsCompat.Type.tappableElement()))}")
        appendLine("  ime:                   ${dumpInset(density, getInsets(WindowInsetsCompat.Type.ime()))}")
    }
}

/**
 * 安装一个 WindowInsetsCompat 监听, 在每次 root view 收到 insets 时 dump 到 Logcat。
 * 配置 (方向 / 屏幕尺寸) 变化时也会打印一次。
 */
@Composable
fun InstallInsetsLogger(tag: String) {
    // view, density and config are read on each composition, but effects capture only the values
    // present when they start.
    val view = LocalView.current
    val density = LocalDensity.current
    val config = LocalConfiguration.current
    // Keyed on only these three values: it logs on first composition and again when any of them
    // changes, but not for other configuration changes.
    LaunchedEffect(config.orientation, config.screenWidthDp, config.screenHeightDp) {
        Log.d(
            TAG,
            "[$tag] conf: orientation=${config.orientation} " +
                "wdp=${config.screenWidthDp} hdp=${config.screenHeightDp}",
        )
    }
    // 立即 dump 一次
    LaunchedEffect(view) {
        // Null when the view is not yet attached to a window, which is why the else branch exists.
        val initial = ViewCompat.getRootWindowInsets(view)
        if (initial != null) {
            Log.d(TAG, initial.dump("$tag(init)", density.density))
        } else {
            Log.d(TAG, "[$tag(init)] getRootWindowInsets = null")
        }
    }
    // Keyed on view: a new root view removes the listener from the old one and installs a new one.
    DisposableEffect(view) {
        val listener = androidx.core.view.OnApplyWindowInsetsListener { _, insets ->
            Log.d(TAG, insets.dump("$tag(onApply)", density.density))
            // Returning insets unchanged passes them on without consuming anything.
            insets
        }
        // Replaces any listener already on this view; on dispose the view is left with none.
        ViewCompat.setOnApplyWindowInsetsListener(view, listener)
        // Forces a dispatch so the listener logs at least once without waiting for a system
        // change.
        androidx.core.view.ViewCompat.requestApplyInsets(view)
        onDispose { ViewCompat.setOnApplyWindowInsetsListener(view, null) }
    }
}

/**
 * 读取 Compose 侧的各类 [WindowInsets], 在配置变化、root view 收到 insets
 * 或布局方向变化时打印到 Logcat。
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun ComposeInsetsLogger(tag: String = TAG, label: String = "ComposeInsets") {
    val view = LocalView.current
    val config = LocalConfiguration.current
    val layoutDir = LocalLayoutDirection.current
    // Counts apply dispatches; used only as an effect key so each dispatch triggers a fresh log.
    val counter = remember { androidx.compose.runtime.mutableStateOf(0) }
    LaunchedEffect(config.orientation, config.screenWidthDp, config.screenHeightDp) {
        Log.d(
            tag,
            "[$label] conf: orientation=${config.orientation} " +
                "wdp=${config.screenWidthDp} hdp=${config.screenHeightDp}",
        )
    }
    // Same register, request and clear sequence as InstallInsetsLogger, except the listener only
    // bumps the counter.
    DisposableEffect(view) {
        val listener = androidx.core.view.OnApplyWindowInsetsListener { _, insets ->
            counter.value = counter.value + 1
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(view, listener)
        androidx.core.view.ViewCompat.requestApplyInsets(view)
        onDispose { ViewCompat.setOnApplyWindowInsetsListener(view, null) }
    }
    // 读 Compose 侧 WindowInsets + PaddingValues 并打印
    val simBars = WindowInsets.systemBars.asPaddingValues()
    // Each asPaddingValues read subscribes this composition to that inset type, so inset changes
    // recompose it even without a dispatch.
    val simBarsIgn = WindowInsets.systemBarsIgnoringVisibility.asPaddingValues()
    val status = WindowInsets.statusBars.asPaddingValues()
    val nav = WindowInsets.navigationBars.asPaddingValues()
    val cutout = WindowInsets.displayCutout.asPaddingValues()
    val gesture = WindowInsets.systemGestures.asPaddingValues()
    val mandatory = WindowInsets.mandatorySystemGestures.asPaddingValues()
    val tappable = WindowInsets.tappableElement.asPaddingValues()
    val ime = WindowInsets.ime.asPaddingValues()
    // Built on every composition but logged only when the effect below restarts.
    val msg = buildString {
        appendLine("[$label] Compose WindowInsets")
        appendLine(composeInsetsRow(layoutDir, "systemBars", simBars))
        appendLine(composeInsetsRow(layoutDir, "systemBars(ign vis)", simBarsIgn))
        appendLine(composeInsetsRow(layoutDir, "statusBars", status))
        appendLine(composeInsetsRow(layoutDir, "navigationBars", nav))
        appendLine(composeInsetsRow(layoutDir, "displayCutout", cutout))
        appendLine(composeInsetsRow(layoutDir, "systemGestures", gesture))
        appendLine(composeInsetsRow(layoutDir, "mandatoryGestures", mandatory))
        appendLine(composeInsetsRow(layoutDir, "tappableElement", tappable))
        appendLine(composeInsetsRow(layoutDir, "ime", ime))
    }
    // Logs only when counter or layoutDir changes. Example: first composition logs with counter=0,
    // the requested dispatch makes it 1, recomposition builds a new msg, and the restarted effect
    // logs again.
    LaunchedEffect(counter.value, layoutDir) {
        Log.d(tag, msg)
    }
}

/**
 * Left and right are resolved for the given direction. Dp.value is the plain float dp number.
 */
private fun composeInsetsRow(
    layoutDir: LayoutDirection,
    label: String,
    pv: PaddingValues,
): String {
    val l = pv.calculateLeftPadding(layoutDir)
    val t = pv.calculateTopPadding()
    val r = pv.calculateRightPadding(layoutDir)
    val b = pv.calculateBottomPadding()
    return "  $label:            l=${format1(l.value)}dp t=${format1(t.value)}dp r=${format1(r.value)}dp b=${format1(b.value)}dp"
}

/**
 * 在容器顶端/底端画半透明色块, 用来目测 inset 带的厚度与位置。
 * 参数 [topDp] / [bottomDp] 是要画色块的高度 (Dp)。传 0 不画。
 */
fun Modifier.insetProbe(topDp: Dp, bottomDp: Dp): Modifier = this
    .drawBehind {
        // Negative heights clamp to 0, so 0.dp or less draws nothing.
        val topPx = topDp.toPx().coerceAtLeast(0f)
        val bottomPx = bottomDp.toPx().coerceAtLeast(0f)
        // drawBehind paints before the content, so children cover the bands.
        if (topPx > 0f) {
            drawRect(
                color = Color(0x6600FF00),
                topLeft = Offset.Zero,
                size = Size(size.width, topPx),
            )
        }
        // Anchored to the bottom edge: height 2000px with 48dp at density 2.625 is 126px, so the
        // band starts at y=1874. If the two heights add up to more than the container, the bands
        // overlap.
        if (bottomPx > 0f) {
            drawRect(
                color = Color(0x66FF0000),
                topLeft = Offset(0f, size.height - bottomPx),
                size = Size(size.width, bottomPx),
            )
        }
    }
    .onGloballyPositioned { lc: LayoutCoordinates ->
        Log.d(
            TAG,
            "[insetProbe] size=${lc.size.width}x${lc.size.height} " +
                "top=$topDp bottom=$bottomDp",
        )
    }

/**
 * 一个"屏幕根级"的 remember helper: 读取 root view 的 Compat insets (默认 statusBars + navigationBars + displayCutout)
 * 作为 PaddingValues 返回, insets 分发时更新并驱动重组。
 */
@Composable
fun rememberRootInsetsPaddingCompat(
    types: Int = WindowInsetsCompat.Type.statusBars() or
        WindowInsetsCompat.Type.navigationBars() or
        WindowInsetsCompat.Type.displayCutout(),
): PaddingValues {
    // Composable: read LocalView at the screen root so the root window's insets are the ones seen.
    val view = LocalView.current
    val density = LocalDensity.current
    // Seeded once from the current root insets; null before attach gives zero padding until the
    // first callback arrives.
    val cur = remember { androidx.compose.runtime.mutableStateOf(ViewCompat.getRootWindowInsets(view)) }
    DisposableEffect(view) {
        // Writing the state makes the read of cur.value below recompose the caller on each
        // dispatch.
        val cb: (WindowInsetsCompat) -> Unit = { cur.value = it }
        addInsetsCallback(view, cb)
        // Asks for a dispatch so the state is filled even if no inset change follows.
        androidx.core.view.ViewCompat.requestApplyInsets(view)
        onDispose { removeInsetsCallback(view, cb) }
    }
    // types is a bitmask; getInsets returns the combined insets of all the named types, per side.
    val insets = cur.value?.getInsets(types)
    // Physical left and right pixels are stored here, and the paddings below return them whatever
    // layoutDirection is passed.
    val start = (insets?.left ?: 0).pxToDp(density.density)
    val end = (insets?.right ?: 0).pxToDp(density.density)
    val top = (insets?.top ?: 0).pxToDp(density.density)
    val bottom = (insets?.bottom ?: 0).pxToDp(density.density)
    // A new anonymous PaddingValues is returned on every composition, holding the four dp values
    // computed above.
    return object : androidx.compose.foundation.layout.PaddingValues {
        override fun calculateLeftPadding(layoutDirection: LayoutDirection): androidx.compose.ui.unit.Dp =
            start
        override fun calculateTopPadding(): androidx.compose.ui.unit.Dp = top
        override fun calculateRightPadding(layoutDirection: LayoutDirection): androidx.compose.ui.unit.Dp =
            end
        override fun calculateBottomPadding(): androidx.compose.ui.unit.Dp = bottom
    }
}

/**
 * Returns a Dp, unlike toDp above, which returns a bare Float: 126px at density 2.625 gives 48.dp.
 */
private fun Int.pxToDp(density: Float): androidx.compose.ui.unit.Dp =
    androidx.compose.ui.unit.Dp(this / density)
