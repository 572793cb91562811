/*
 * On disposal, clears the view's window-insets listener by passing null, so any installed handler
 * stops running.
 */
package com.dormerex.NewTuner.ui.settings

import android.view.View

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat

class LandscapeInsetsListenerReset(
    private val view: View
) : DisposableEffectResult {
    override fun dispose() {
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }
}
