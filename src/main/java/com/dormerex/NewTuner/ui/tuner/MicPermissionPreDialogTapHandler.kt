/*
 * Defines a pointer handler that detects taps and runs no action for them.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

private val micPermissionPreDialogTapHandler: PointerInputEventHandler =
    PointerInputEventHandler { detectTapGestures { } }
