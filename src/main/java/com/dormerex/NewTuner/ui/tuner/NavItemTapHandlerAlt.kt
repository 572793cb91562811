/*
 * Builds a file-private pointer handler that runs onClick on each detected tap, like
 * navItemTapHandler.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

private fun navItemTapHandlerAlt(onClick: () -> Unit): PointerInputEventHandler =
    PointerInputEventHandler { detectTapGestures { onClick() } }
