/*
 * Unregisters the given DisplayRotationListener from the DisplayManager once the Compose effect
 * that returns this result is disposed.
 */
package com.dormerex.NewTuner.ui.settings

import android.hardware.display.DisplayManager

import androidx.compose.runtime.DisposableEffectResult

class DisplayListenerUnregister(
    private val dm: DisplayManager,
    private val listener: DisplayRotationListener
) : DisposableEffectResult {
    override fun dispose() {
        dm.unregisterDisplayListener(listener)
    }
}
