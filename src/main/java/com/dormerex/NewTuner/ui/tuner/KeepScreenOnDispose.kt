/*
 * Compose dispose result that clears the view's keep-screen-on flag on disposal.
 */
package com.dormerex.NewTuner.ui.tuner

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDispose(private val view: View) : DisposableEffectResult {
    override fun dispose() { view.keepScreenOn = false }
}
