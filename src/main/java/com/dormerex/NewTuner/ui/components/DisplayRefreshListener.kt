/*
 * Keeps a Compose int state in step with the refresh rate of one display and ignores add and
 * remove events. Changes to other displays are skipped, and a display that cannot be found falls
 * back to 60 Hz before canonicalRefreshRate is applied.
 */
package com.dormerex.NewTuner.ui.components

import android.hardware.display.DisplayManager
import androidx.compose.runtime.MutableIntState

internal class DisplayRefreshListener(
    private val displayId: Int,
    private val displayManager: DisplayManager,
    private val hzDelegate: MutableIntState
) : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) = Unit
    override fun onDisplayRemoved(displayId: Int) = Unit
    override fun onDisplayChanged(id: Int) {
        if (id != displayId) return
        val hz = displayManager.getDisplay(id)?.refreshRate ?: 60f
        hzDelegate.intValue = canonicalRefreshRate(hz)
    }
}
