/*
 * Passes the constraint box's maximum width and height to the callback as plain dp numbers, width
 * first.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.compose.foundation.layout.BoxWithConstraintsScope

private suspend fun reportLayoutSize(
    boxWithConstraints: BoxWithConstraintsScope,
    onUpdateLayout: (Float, Float) -> Unit,
) {
    onUpdateLayout(boxWithConstraints.maxWidth.value, boxWithConstraints.maxHeight.value)
}
