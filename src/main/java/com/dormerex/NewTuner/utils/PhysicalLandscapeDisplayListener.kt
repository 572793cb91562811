/*
 * Refreshes a Compose rotation state whenever the display hosting the given view changes; added
 * and removed displays are ignored.
 */
package com.dormerex.NewTuner.utils

import android.hardware.display.DisplayManager
import android.view.View
import androidx.compose.runtime.MutableState
import com.dormerex.NewTuner.ui.tuner.pullRotationFromDisplay

class PhysicalLandscapeDisplayListener(
    private val view: View,
    private val rotation: MutableState<Int>
) : DisplayManager.DisplayListener {
    override fun onDisplayChanged(displayId: Int) {
        // The view's display is null while the view is detached, so events are ignored then.
        if (view.display?.displayId == displayId) {
            pullRotationFromDisplay(view, rotation)
        }
    }

    override fun onDisplayAdded(displayId: Int) = Unit
    override fun onDisplayRemoved(displayId: Int) = Unit
}
