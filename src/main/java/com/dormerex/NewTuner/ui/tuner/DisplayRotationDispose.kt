/*
 * Cleans up after a Compose DisposableEffect by removing a layout-change listener from the view
 * and unregistering a display listener from the DisplayManager.
 */
package com.dormerex.NewTuner.ui.tuner

import android.hardware.display.DisplayManager
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class DisplayRotationDispose(
    private val view: View,
    private val layoutListener: View.OnLayoutChangeListener,
    private val scope: DisposableEffectScope,
    private val displayManager: DisplayManager,
    private val dl: DisplayRotationListener
) : DisposableEffectResult {
    override fun dispose() {
        view.removeOnLayoutChangeListener(layoutListener)
        // runCatching keeps any exception from unregistering out of dispose; the layout listener
        // has already been removed by this point.
        runCatching { displayManager.unregisterDisplayListener(dl) }
    }
}
