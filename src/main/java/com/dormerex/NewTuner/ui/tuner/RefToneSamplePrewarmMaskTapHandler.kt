/*
 * Defines a pointer handler whose tap detector has an empty callback, so taps cause nothing.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

private val refToneSamplePrewarmMaskTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { }
}
