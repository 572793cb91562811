/*
 * Copies the hosting Android view's window insets into Compose state and turns them into dp values
 * or padding. A file-level map, keyed by view, fans a single platform insets listener out to every
 * caller. rememberInsetsSnapshot registers a callback when it enters composition and removes it on
 * dispose. It first seeds the state from the root insets, then asks for a fresh dispatch. Each
 * public helper reads that snapshot and picks one edge: the bottom (keyboard or navigation bar),
 * the top status bar, or the landscape side padding.
 */
package com.dormerex.NewTuner.ui.common

import android.content.res.Configuration
import android.view.View
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.comparisons.maxOf
import kotlin.math.max

/**
 * Raw pixel sizes of the edges the helpers use; all zeros means no insets are known yet.
 */
private class InsetsSnapshot(
    val statusTopPx: Int,
    val navBottomPx: Int,
    val imeBottomPx: Int,
    val navLeftPx: Int,
    val navRightPx: Int,
    val cutLeftPx: Int,
    val cutRightPx: Int,
)

/**
 * A view has an entry here only while at least one callback is registered for it.
 */
private val insetsCallbacks = HashMap<View, MutableList<(WindowInsetsCompat) -> Unit>>()

internal fun addInsetsCallback(view: View, cb: (WindowInsetsCompat) -> Unit) {
    val list = insetsCallbacks.getOrPut(view) { mutableListOf() }
    list.add(cb)
    /**
     * The platform listener is installed only when the list goes from empty to one entry, so later
     * callers join it rather than replace it.
     */
    if (list.size == 1) {
        // The list is copied before dispatch, so a callback that adds or removes callbacks does
        // not change the list being iterated.
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            insetsCallbacks[view]?.toList()?.forEach { it(insets) }
            insets
        }
    }
}

internal fun removeInsetsCallback(view: View, cb: (WindowInsetsCompat) -> Unit) {
    val list = insetsCallbacks[view] ?: return
    // Lambdas compare by identity, so the exact instance passed to addInsetsCallback must be
    // passed here.
    list.remove(cb)
    if (list.isEmpty()) {
        insetsCallbacks.remove(view)
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }
}

@Composable
private fun rememberInsetsSnapshot(includeIme: Boolean): State<InsetsSnapshot> {
    val view = LocalView.current
    // The state survives recomposition and reads as all zeros until the first update.
    val state = remember { mutableStateOf(InsetsSnapshot(0, 0, 0, 0, 0, 0, 0)) }

    DisposableEffect(view, includeIme) {
        fun update(i: WindowInsetsCompat?) {
            // A view that is not attached yields no root insets, so every edge resets to zero.
            if (i == null) {
                state.value = InsetsSnapshot(0, 0, 0, 0, 0, 0, 0)
                return
            }

            val sb = i.getInsets(WindowInsetsCompat.Type.statusBars())
            val nb = i.getInsets(WindowInsetsCompat.Type.navigationBars())
            val cutout = i.getInsets(WindowInsetsCompat.Type.displayCutout())
            // When includeIme is false, the keyboard inset is never read and stays 0.
            val imeBottom = if (includeIme) i.getInsets(WindowInsetsCompat.Type.ime()).bottom else 0

            state.value = InsetsSnapshot(
                statusTopPx = sb.top,
                navBottomPx = nb.bottom,
                imeBottomPx = imeBottom,
                navLeftPx = nb.left,
                navRightPx = nb.right,
                cutLeftPx = cutout.left,
                cutRightPx = cutout.right,
            )
        }

        // Seeding gives a value before the listener fires, but the first composition still sees
        // the zero snapshot.
        val seed = ViewCompat.getRootWindowInsets(view)
        update(seed)

        // One shared listener per view serves every caller. Returning the insets unconsumed lets
        // child views still see them.
        val cb: (WindowInsetsCompat) -> Unit = { update(it) }
        addInsetsCallback(view, cb)

        // Forces a dispatch so the newly added callback receives the current insets.
        ViewCompat.requestApplyInsets(view)
        // Removes this caller only; the view's listener is cleared once no caller remains.
        onDispose { removeInsetsCallback(view, cb) }
    }
    return state
}

@Composable
fun rememberBottomInsetDp(includeIme: Boolean = true): Dp {
    val density = LocalDensity.current
    val snap = rememberInsetsSnapshot(includeIme).value
    // The keyboard takes priority only while it is showing; for example, IME 800px and nav 48px
    // give 800px, while IME 0px gives 48px.
    val px = if (includeIme && snap.imeBottomPx > 0) snap.imeBottomPx else snap.navBottomPx
    return with(density) { px.toDp() }
}

@Composable
fun rememberStatusBarInsetDp(): Dp {
    val density = LocalDensity.current
    val snap = rememberInsetsSnapshot(false).value
    return with(density) { snap.statusTopPx.toDp() }
}

/**
 * Returns left/right safe-area padding ONLY in landscape.
 * In portrait it returns 0 insets so the page stays full-bleed.
 *
 * Note: it does NOT include status bars (top) and navigation bar (bottom).
 */
@Composable
fun rememberLandscapeSideSafeInsets(): PaddingValues {
    val density = LocalDensity.current
    val layoutDir = LocalLayoutDirection.current
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    val snap = rememberInsetsSnapshot(includeIme = false).value
    // The snapshot is subscribed even in portrait so that the composable calls run in the same
    // order on every pass.
    if (!isLandscape) return PaddingValues(0.dp)

    // Each side takes the larger of the navigation bar and the cutout; for example, nav 0px and
    // cutout 90px give 90px.
    val leftPx = max(snap.navLeftPx, snap.cutLeftPx)
    val rightPx = max(snap.navRightPx, snap.cutRightPx)

    val left = with(density) { leftPx.toDp() }
    val right = with(density) { rightPx.toDp() }

    // The physical left and right values are swapped onto start and end so that RTL layouts pad
    // the correct edges.
    return if (layoutDir == LayoutDirection.Rtl) {
        PaddingValues(start = right, end = left)
    } else {
        PaddingValues(start = left, end = right)
    }
}

@Composable
fun BottomInsetsSpacer(
    includeIme: Boolean = false,
    minHeight: Dp = 12.dp,
    extraHeight: Dp = 12.dp
) {
    val inset = rememberBottomInsetDp(includeIme = includeIme)
    // With the 12dp defaults, a 0dp inset gives 24dp, and a 30dp inset gives 42dp.
    val h = remember(inset, minHeight, extraHeight) { maxOf(inset, minHeight) + extraHeight }
    Spacer(Modifier.height(h))
}

// No-op: returns the receiver unchanged.
fun Modifier.consumeVerticalSystemInsets(): Modifier = this
