/*
 * Builds a pointer input handler that calls onClick once for each tap the detector recognises.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun navItemTapHandler(onClick: () -> Unit): PointerInputEventHandler =
    PointerInputEventHandler { detectTapGestures { onClick() } }
