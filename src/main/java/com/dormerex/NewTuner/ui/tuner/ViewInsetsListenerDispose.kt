/*
 * On dispose, removes the view's window insets listener by setting it to null.
 */
package com.dormerex.NewTuner.ui.tuner

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat

class ViewInsetsListenerDispose(
    private val view: View
) : DisposableEffectResult {
    override fun dispose() {
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }
}
