/*
 * A DisposableEffectResult whose dispose does nothing, for effects needing no cleanup.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposable : DisposableEffectResult {
    override fun dispose() { /* no-op */ }
}
