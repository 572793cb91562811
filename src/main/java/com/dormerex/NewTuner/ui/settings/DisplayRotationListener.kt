package com.dormerex.NewTuner.ui.settings

import android.hardware.display.DisplayManager
import android.view.Display

import androidx.compose.runtime.MutableState

/**
 * Writes into shared state so its readers see rotation changes; added and removed displays are
 * ignored.
 */
class DisplayRotationListener(
    private val dm: DisplayManager,
    private val rotation: MutableState<Int>
) : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) = Unit
    override fun onDisplayRemoved(displayId: Int) = Unit
    override fun onDisplayChanged(displayId: Int) {
        // Only the default display drives the rotation; keep the last value if it is unavailable.
        if (displayId == Display.DEFAULT_DISPLAY) {
            rotation.value = dm.getDisplay(displayId)?.rotation ?: rotation.value
        }
    }
}
