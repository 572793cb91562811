/*
 * Compose effect result that unregisters the given refresh listener from its DisplayManager when
 * the effect is disposed.
 */
package com.dormerex.NewTuner.ui.components

import android.hardware.display.DisplayManager
import androidx.compose.runtime.DisposableEffectResult

internal class DisplayListenerDisposer(
    private val displayManager: DisplayManager,
    private val listener: DisplayRefreshListener
) : DisposableEffectResult {
    override fun dispose() {
        displayManager.unregisterDisplayListener(listener)
    }
}
