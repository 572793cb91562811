/*
 * Builds safe-area padding from Compose's window insets. It combines system bars, display cutout,
 * system gestures and optionally the keyboard, then keeps only the sides chosen for the current
 * orientation. It also asks the view to redispatch insets whenever the orientation flips and on
 * every resume, so the padding tracks the current window.
 */
package com.dormerex.NewTuner.ui.common

import android.content.res.Configuration
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.union
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

/**
 * Safe-area padding built from system bars, display cutout and system gestures.
 * In portrait only [portraitSides] are applied, in landscape only [landscapeSides].
 */
@Composable
fun rememberSafeAreaPadding(
    portraitSides: WindowInsetsSides =
        WindowInsetsSides.Top + WindowInsetsSides.Bottom,
    landscapeSides: WindowInsetsSides =
        WindowInsetsSides.Start + WindowInsetsSides.Top + WindowInsetsSides.End + WindowInsetsSides.Bottom,
    includeIme: Boolean = false,
): PaddingValues {
    val config = LocalConfiguration.current
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

    val view = LocalView.current

    // Keyed on orientation, so the request runs on first composition and again on each rotation
    // between portrait and landscape.
    LaunchedEffect(isLandscape) {
        ViewCompat.requestApplyInsets(view)
    }

    // Requests again after the screen resumes, because the system bars or cutout may differ from
    // when it paused.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        ViewCompat.requestApplyInsets(view)
    }

    // Union takes the per-side maximum, so whichever inset is largest on an edge wins.
    var base = WindowInsets.systemBars
        .union(WindowInsets.displayCutout)
        .union(WindowInsets.systemGestures)

    // Optionally include the IME inset
    if (includeIme) base = base.union(WindowInsets.ime)

    // Sides outside the chosen set become zero; with the portrait defaults, a side cutout adds no
    // padding.
    val only = if (isLandscape) base.only(landscapeSides) else base.only(portraitSides)
    // The padding is converted with the current density and reflects updates as the insets change.
    return only.asPaddingValues()
}
