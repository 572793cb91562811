/*
 * Detaches a destination-changed listener from the rightNav controller when the Compose effect is
 * disposed, so it stops receiving navigation callbacks later.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavController
import androidx.navigation.NavHostController

class RightNavListenerDisposable(
    private val rightNav: NavHostController,
    private val listener: NavController.OnDestinationChangedListener
) : DisposableEffectResult {
    override fun dispose() {
        rightNav.removeOnDestinationChangedListener(listener)
    }
}
