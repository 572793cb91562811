/*
 * Display listener that refreshes a rotation state whenever the display showing the view changes;
 * added and removed events do nothing.
 */
package com.dormerex.NewTuner.ui.tuner

import android.hardware.display.DisplayManager
import android.view.View
import androidx.compose.runtime.MutableState

class DisplayRotationListener internal constructor(
    private val view: View,
    private val state: MutableState<Int>
) : DisplayManager.DisplayListener {
    override fun onDisplayChanged(displayId: Int) {
        // A detached view has a null display, so this check is false and nothing is pulled.
        if (view.display?.displayId == displayId) {
            pullRotationFromDisplay(view, state)
        }
    }
    override fun onDisplayAdded(displayId: Int) {}
    override fun onDisplayRemoved(displayId: Int) {}
}
