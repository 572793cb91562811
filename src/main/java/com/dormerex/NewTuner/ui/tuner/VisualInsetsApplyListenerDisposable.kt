/*
 * Cleanup result for a Compose DisposableEffect: dispose clears the view's window-insets listener
 * by passing null through ViewCompat.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat

private class VisualInsetsApplyListenerDisposable(
    private val view: android.view.View,
) : DisposableEffectResult {
    override fun dispose() {
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }
}
