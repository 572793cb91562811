/*
 * Compose effect result whose dispose call does nothing at all.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.DisposableEffectResult

class DisplayRotationNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
