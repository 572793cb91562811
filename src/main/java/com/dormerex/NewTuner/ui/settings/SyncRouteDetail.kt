package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

/**
 * Post the desired detail to the route sync model when not split, then stop the right detail from emitting.
 * Unknown routes other than the placeholder fall back to the desired detail, then to the last-known detail.
 */
internal suspend fun syncRouteDetail(
    isSplit: Boolean,
    rightNav: NavHostController,
    routeSyncVm: SettingsRouteSyncViewModel,
    desiredDetailRouteName: State<String?>,
    lastKnownDetail: MutableState<String?>,
    rightCanEmit: MutableState<Boolean>
) {
    if (!isSplit) {
        val route = rightNav.currentBackStackEntry?.destination?.route
        // A known route maps directly. The placeholder maps to null, which clears the desired
        // detail. Any other route uses the desired name, else the last-known one.
        val mapped = detailRouteFromName(route)?.name
            ?: if (route != "Placeholder") desiredDetailRouteName.value ?: lastKnownDetail.value else null
        if (mapped != null) routeSyncVm.setDesiredDetail(mapped) else routeSyncVm.clearDesired()
        // Runs whether the desired detail was set or cleared.
        rightCanEmit.value = false
    }
}
