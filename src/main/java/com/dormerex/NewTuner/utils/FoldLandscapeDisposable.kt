/*
 * Removes the listeners a Compose DisposableEffect registered for fold and landscape tracking:
 * dispose unregisters the display listener from the DisplayManager, then detaches the layout
 * listener from the view.
 */
package com.dormerex.NewTuner.utils

import android.hardware.display.DisplayManager
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class FoldLandscapeDisposable(
    private val scope: DisposableEffectScope,
    private val view: View,
    private val layoutListener: View.OnLayoutChangeListener,
    private val displayManager: DisplayManager,
    private val dl: DisplayManager.DisplayListener
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching keeps an exception from unregistering from skipping the layout listener
        // removal below.
        runCatching { displayManager.unregisterDisplayListener(dl) }
        view.removeOnLayoutChangeListener(layoutListener)
    }
}
