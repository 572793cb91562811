/*
 * Copies the display rotation into Compose state; pull is only a second name for the same call.
 */
package com.dormerex.NewTuner.ui.tuner

import android.view.Surface
import android.view.View
import androidx.compose.runtime.MutableState

/** 把 [view] 所在显示器的旋转（Surface.ROTATION_*）写入 [state]；未附着时为 ROTATION_0。 */
internal fun pullRotationFromDisplay(view: View, state: MutableState<Int>) {
    // display is null before the view is attached, which reads as ROTATION_0.
    val rotation = view.display?.rotation ?: Surface.ROTATION_0
    // Equal values are not written, so an unchanged rotation causes no recomposition.
    if (state.value != rotation) state.value = rotation
}

/** 同 [pullRotationFromDisplay]，供原始旋转监听使用。 */
internal fun pull(view: View, state: MutableState<Int>) = pullRotationFromDisplay(view, state)
