/*
 * Supports a two-pane settings layout: a placeholder for the empty detail pane, a rule for when to
 * split, and the start and end side insets to keep clear in landscape. The display rotation is
 * tracked through a DisplayManager listener and feeds the inset calculation. The insets come from
 * applyInsets, which writes into remembered states that survive across calls. applyInsets runs on
 * configuration changes, on every window-insets dispatch to the view, and twice per rotation
 * change.
 */
package com.dormerex.NewTuner.ui.settings

import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Surface
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.window.layout.FoldingFeature
import com.dormerex.NewTuner.ui.theme.pageBg
import com.dormerex.NewTuner.ui.theme.textSecondary

@Composable
private fun SettingsPlaceholderContent() {
    // Fills the whole pane with the page background and centres a hint in secondary text colour.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg),
        contentAlignment = Alignment.Center
    ) {
        Text(text = "选择左侧项目以查看详情", color = textSecondary)
    }
}

// Split when a fold separates the screen, otherwise when the width fits two panes.
private fun shouldSplitNow(
    screenWdp: Int,
    screenHdp: Int,
    navLeftWdp: Int,
    folding: FoldingFeature?
): Boolean {
    // A separating fold always splits, whatever the width.
    if (folding?.isSeparating == true) return true
    // The threshold is 480 dp, so a 480 dp-wide screen splits and a 479 dp one does not.
    return screenWdp >= maxOf(200, 240) * 2
}

@Composable
private fun rememberDisplayRotation(): Int {
    val context = LocalContext.current
    val displayManager = remember(context) { context.getSystemService(DisplayManager::class.java) }
    // Falls back to ROTATION_0 when the service or the default display is unavailable.
    var rotation by remember { mutableStateOf(displayManager?.getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: Surface.ROTATION_0) }

    DisposableEffect(displayManager) {
        if (displayManager == null) {
            // Without a DisplayManager no listener is registered, so rotation keeps its initial
            // value.
            onDispose { }
        } else {
            val listener = object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) {}

                override fun onDisplayRemoved(displayId: Int) {}

                override fun onDisplayChanged(displayId: Int) {
                    if (displayId == Display.DEFAULT_DISPLAY) {
                        // Only the default display updates rotation; if it cannot be fetched, the
                        // previous value is kept.
                        rotation = displayManager.getDisplay(displayId)?.rotation ?: rotation
                    }
                }
            }
            // A null handler delivers callbacks on the registering thread's looper.
            displayManager.registerDisplayListener(listener, null)
            onDispose { displayManager.unregisterDisplayListener(listener) }
        }
    }

    return rotation
}

@Composable
private fun rememberLandscapeSideSafeInsets(): Pair<Dp, Dp> {
    val config = LocalConfiguration.current
    val view = LocalView.current
    val density = LocalDensity.current
    val rotation = rememberDisplayRotation()

    val navDetectDp = 12.dp
    val navHoldDp = 8.dp
    val cutoutDetectDp = 6.dp
    val cutoutHoldDp = 4.dp

    // start and end are the results, and the two sticky sides carry state from one applyInsets
    // call to the next.
    val start = remember { mutableStateOf(0.dp) }
    val end = remember { mutableStateOf(0.dp) }
    val stickyNavSide = remember { mutableStateOf(Side.NONE) }
    val stickyCutoutSide = remember { mutableStateOf(Side.NONE) }

    // Re-reads the view's current root insets whenever orientation, screen size, density or view
    // changes.
    LaunchedEffect(config.orientation, config.screenWidthDp, config.screenHeightDp, density, view) {
        applyInsets(
            config,
            density,
            navDetectDp,
            navHoldDp,
            cutoutDetectDp,
            cutoutHoldDp,
            stickyNavSide,
            stickyCutoutSide,
            rotation,
            start,
            end,
            ViewCompat.getRootWindowInsets(view)
        )
    }

    // The listener is installed once per view, so it reads config and rotation through these
    // holders to see their latest values.
    val currentConfig by rememberUpdatedState(config)
    val currentRotation by rememberUpdatedState(rotation)
    DisposableEffect(view) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
            applyInsets(
                currentConfig,
                density,
                navDetectDp,
                navHoldDp,
                cutoutDetectDp,
                cutoutHoldDp,
                stickyNavSide,
                stickyCutoutSide,
                currentRotation,
                start,
                end,
                windowInsets
            )
            // Passes the insets on to the view's own handling after recording them.
            ViewCompat.onApplyWindowInsets(v, windowInsets)
        }
        onDispose {
            ViewCompat.setOnApplyWindowInsetsListener(view, null)
        }
    }

    // Rotation can change without the configuration keys above changing, so it gets its own
    // effect.
    LaunchedEffect(rotation) {
        applyInsets(
            config,
            density,
            navDetectDp,
            navHoldDp,
            cutoutDetectDp,
            cutoutHoldDp,
            stickyNavSide,
            stickyCutoutSide,
            rotation,
            start,
            end,
            ViewCompat.getRootWindowInsets(view)
        )
        // Asks for a fresh insets dispatch, which also reaches the listener above.
        ViewCompat.requestApplyInsets(view)
        // Re-apply once the next frame has laid out with the new insets.
        withFrameNanos { }
        // The second pass reads the insets again after waiting one frame.
        applyInsets(
            config,
            density,
            navDetectDp,
            navHoldDp,
            cutoutDetectDp,
            cutoutHoldDp,
            stickyNavSide,
            stickyCutoutSide,
            rotation,
            start,
            end,
            ViewCompat.getRootWindowInsets(view)
        )
    }

    // Reading .value here means any write by applyInsets triggers a recomposition with the new
    // pair.
    return start.value to end.value
}
