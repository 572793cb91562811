/*
 * Pointer input handler that runs onClick for each tap found by detectTapGestures; no other
 * gesture callback is set.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class VerticalNavItemTapHandler(
    private val onClick: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { onClick() })
    }
}
