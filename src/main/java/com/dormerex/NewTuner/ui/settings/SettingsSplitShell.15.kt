/*
 * Computes start and end padding for a landscape settings layout from the navigation bar and
 * display cutout insets, and adds a route depth lookup and an Activity lookup. A Compose
 * disposable effect installs a window insets listener on the view. On every insets pass the
 * listener runs applyLandscapeInsets, which picks a side for each inset source and writes the
 * results into caller-owned MutableState. The last chosen sides are stored in that state and
 * passed back in as the tie-breaking default on the next pass.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.view.Surface
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.comparisons.maxOf

// Picks the side whose inset reaches the threshold and is larger; otherwise the side that alone
// reaches the side breakpoint, falling back to the current side.
private fun chooseSideByValues(left: Dp, right: Dp, bottom: Dp, sideBreakpoint: Dp, current: Side): Side {
    // The bottom parameter is used as a threshold, not a measured inset. With left 48, right 0 and
    // a threshold of 24, the result is LEFT.
    val reachesBottom = left >= bottom || right >= bottom
    if (reachesBottom && left > right && left >= bottom) return Side.LEFT
    if (reachesBottom && right > left && right >= bottom) return Side.RIGHT

    // Equal insets above the threshold reach this point, and so does the case where both are below
    // it. If both or neither side reaches sideBreakpoint, the previous side is kept.
    val leftHorizontal = left >= sideBreakpoint
    val rightHorizontal = right >= sideBreakpoint
    return when {
        leftHorizontal && !rightHorizontal -> Side.LEFT
        rightHorizontal && !leftHorizontal -> Side.RIGHT
        else -> current
    }
}

/**
 * For a cutout too thin to measure, the side comes from the display rotation: 90 maps to LEFT, 270
 * to RIGHT, and 0 or 180 to NONE.
 */
private fun rotationFallbackForCut(rotation: Int): Side {
    return when (rotation) {
        Surface.ROTATION_90 -> Side.LEFT
        Surface.ROTATION_270 -> Side.RIGHT
        else -> Side.NONE
    }
}

private fun applyLandscapeInsets(
    configuration: Configuration,
    density: Density,
    bottomBreakpoint: Dp,
    sideBreakpoint: Dp,
    cutoutBreakpoint: Dp,
    cutoutSideBreakpoint: Dp,
    navigationSideState: MutableState<Side>,
    cutoutSideState: MutableState<Side>,
    rotation: Int,
    startInset: MutableState<Dp>,
    endInset: MutableState<Dp>,
    insets: WindowInsetsCompat?
) {
    // Outside landscape, or with null insets, both values stay 0 and the states below are reset to
    // 0.
    var start = 0.dp
    var end = 0.dp
    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && insets != null) {
        // Navigation bars are read ignoring visibility, so hidden bars still reserve space. Cutout
        // insets are read as currently applied.
        val navigation = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())
        val left = with(density) { navigation.left.toDp() }
        val right = with(density) { navigation.right.toDp() }
        val bottom = with(density) { navigation.bottom.toDp() }
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        val cutoutLeft = with(density) { cutout.left.toDp() }
        val cutoutRight = with(density) { cutout.right.toDp() }

        // A bottom bar at least bottomBreakpoint tall means the navigation bar is not on a side,
        // so no side padding comes from it.
        val activeSide = if (bottom < bottomBreakpoint) {
            chooseSideByValues(left, right, bottomBreakpoint, sideBreakpoint, navigationSideState.value)
        } else {
            Side.NONE
        }
        navigationSideState.value = activeSide
        val intrinsicSide = chooseSideByValues(
            cutoutLeft,
            cutoutRight,
            cutoutBreakpoint,
            cutoutSideBreakpoint,
            cutoutSideState.value
        )
        // The rotation fallback applies only when no side was chosen and both cutout insets are
        // below the threshold.
        val cutoutSide = if (intrinsicSide == Side.NONE && cutoutLeft < cutoutBreakpoint && cutoutRight < cutoutBreakpoint) {
            rotationFallbackForCut(rotation)
        } else {
            intrinsicSide
        }
        cutoutSideState.value = cutoutSide
        // Each edge takes the larger of the navigation and cutout thickness on that side. For
        // example, a 48dp left nav bar and a 30dp left cutout give start = 48dp.
        start = (if (activeSide == Side.LEFT) maxOf(left, right) else 0.dp)
            .let { sideInset -> maxOf(sideInset, if (cutoutSide == Side.LEFT) maxOf(cutoutLeft, cutoutRight) else 0.dp) }
        end = (if (activeSide == Side.RIGHT) maxOf(left, right) else 0.dp)
            .let { sideInset -> maxOf(sideInset, if (cutoutSide == Side.RIGHT) maxOf(cutoutLeft, cutoutRight) else 0.dp) }
    }
    startInset.value = start
    endInset.value = end
}

private fun DisposableEffectScope.landscapeInsetsEffect(
    view: View,
    configuration: Configuration,
    density: Density,
    bottomBreakpoint: Dp,
    sideBreakpoint: Dp,
    cutoutBreakpoint: Dp,
    cutoutSideBreakpoint: Dp,
    navigationSideState: MutableState<Side>,
    cutoutSideState: MutableState<Side>,
    rotation: Int,
    startInset: MutableState<Dp>,
    endInset: MutableState<Dp>
): DisposableEffectResult {
    // The listener uses the configuration, density and rotation values captured when the effect
    // started.
    ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
        applyLandscapeInsets(
            configuration,
            density,
            bottomBreakpoint,
            sideBreakpoint,
            cutoutBreakpoint,
            cutoutSideBreakpoint,
            navigationSideState,
            cutoutSideState,
            rotation,
            startInset,
            endInset,
            insets
        )
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
    // This forces an immediate insets pass instead of waiting for the next system change.
    ViewCompat.requestApplyInsets(view)
    return onDispose {
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }
}

/**
 * Listed sub-pages give 2, no route gives 0, and every other route gives 1.
 */
private fun routeDepth(route: SettingsDetailRoute?): Int = when (route) {
    SettingsDetailRoute.MemberAvatar,
    SettingsDetailRoute.Register,
    SettingsDetailRoute.ForgotPassword,
    SettingsDetailRoute.DeviceLogin,
    SettingsDetailRoute.MemberSubscription,
    SettingsDetailRoute.ChangePassword,
    SettingsDetailRoute.DeleteAccount,
    SettingsDetailRoute.AboutFeature,
    SettingsDetailRoute.AboutFaq,
    SettingsDetailRoute.AboutLibraries -> 2
    null -> 0
    else -> 1
}

/**
 * Walks the baseContext chain of wrappers and returns the first Activity. It returns null when the
 * chain ends at a non-wrapper context.
 */
fun Context.findActivity(): Activity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
