/*
 * On disposal, clears the desired route in the sync model only when the user is leaving and the
 * activity is not being recreated.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class LeavingDisposable(
    private val activity: ComponentActivity?,
    private val latestLeavingByUser: State<Boolean>,
    private val routeSyncVm: SettingsRouteSyncViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity counts as not changing configurations, so it is treated like a real
        // exit.
        val changing = activity?.isChangingConfigurations == true
        if (!changing && latestLeavingByUser.value) {
            routeSyncVm.clearDesired()
        }
    }
}
