/*
 * Display listener that calls the two-argument pull overload to refresh a rotation state when the
 * view's display changes; added and removed events are ignored.
 */
package com.dormerex.NewTuner.ui.tuner

import android.hardware.display.DisplayManager
import android.view.View
import androidx.compose.runtime.MutableState

class RawDisplayRotationListener internal constructor(
    private val view: View,
    private val state: MutableState<Int>
) : DisplayManager.DisplayListener {
    override fun onDisplayChanged(displayId: Int) {
        // A null display, as on a detached view, never matches, so nothing is pulled.
        if (view.display?.displayId == displayId) {
            pull(view, state)
        }
    }
    override fun onDisplayAdded(displayId: Int) {}
    override fun onDisplayRemoved(displayId: Int) {}
}
