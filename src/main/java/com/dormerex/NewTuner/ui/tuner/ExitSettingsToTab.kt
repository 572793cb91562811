/*
 * Asks the settings exit controller to leave for a tab, and moves the nav index there only when
 * the controller agrees.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.compose.runtime.MutableState
import com.dormerex.NewTuner.ui.settings.SettingsExitController

internal suspend fun exitSettingsToTab(
    settingsExitController: SettingsExitController,
    idx: Int,
    desiredTabAfterExit: MutableState<Int?>,
    navIndex: MutableState<Int>,
) {
    val ok = settingsExitController.requestExitTo(idx)
    if (ok) {
        // A pending choice beats idx: pending 3 with idx 1 navigates to 3.
        val target = desiredTabAfterExit.value ?: idx
        desiredTabAfterExit.value = null
        navIndex.value = target
    } else {
        desiredTabAfterExit.value = null
    }
}
