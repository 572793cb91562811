/*
 * Serves as the cleanup result of a Compose DisposableEffect that hooked both a view's layout
 * changes and a DisplayManager's display events.
 */
package com.dormerex.NewTuner.ui.tuner

import android.hardware.display.DisplayManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class RawDisplayRotationDisposable(
    private val view: android.view.View,
    private val layoutListener: android.view.View.OnLayoutChangeListener,
    private val scope: DisposableEffectScope,
    private val displayManager: DisplayManager,
    private val displayListener: DisplayManager.DisplayListener,
) : DisposableEffectResult {
    override fun dispose() {
        view.removeOnLayoutChangeListener(layoutListener)
        // Any exception from unregistering is caught and dropped, so dispose still returns
        // normally once the layout listener has been removed.
        runCatching {
            displayManager.unregisterDisplayListener(displayListener)
        }
    }
}
