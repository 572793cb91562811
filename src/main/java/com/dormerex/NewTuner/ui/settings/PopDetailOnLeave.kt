package com.dormerex.NewTuner.ui.settings

import androidx.navigation.NavHostController

/**
 * Asks the coordinator to leave the detail and pops the right nav when leaving is allowed.
 */
internal suspend fun popDetailOnLeave(
    model: TemperamentLeaveCoordinatorViewModel,
    rightNav: NavHostController
) {
    // A false result means leaving was refused, so the back stack stays unchanged.
    if (model.requestLeave(TemperamentLeaveCoordinatorViewModel.Intent.PopDetail)) {
        rightNav.popBackStack()
    }
}
