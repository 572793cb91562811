/*
 * Drives navigation in the right-hand detail pane of a split settings screen. `openRight` does
 * nothing unless `isRight` is set. It skips the route already shown and drops calls made while the
 * shared `navThrottling` flag is set. Otherwise it records the target in `lastKnownDetail` and the
 * route-sync view model, then navigates. Leaving the Temperament screen first needs approval from
 * the leave coordinator. `detailRouteFromName` turns a stored name back into a route.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Maps a stored route name to a detail route; "list", "Placeholder" and unknown names give null.
fun detailRouteFromName(name: String?): SettingsDetailRoute? =
    if (name == null || name == "list" || name == "Placeholder") {
        null
    } else {
        // `valueOf` throws on an unknown name; `runCatching` turns that into null, so a name such
        // as "Foo" yields null instead of crashing.
        runCatching { SettingsDetailRoute.valueOf(name) }.getOrNull()
    }

private fun isNavThrottling(navThrottling: MutableState<Boolean>): Boolean =
    navThrottling.value

private fun setNavThrottling(navThrottling: MutableState<Boolean>, throttling: Boolean) {
    navThrottling.value = throttling
}

fun openRight(
    isRight: Boolean,
    controller: NavHostController,
    scope: CoroutineScope,
    routeSyncVm: SettingsRouteSyncViewModel,
    temperamentLeaveCoordinator: TemperamentLeaveCoordinatorViewModel,
    navThrottling: MutableState<Boolean>,
    navThrottleMs: Long,
    lastKnownDetail: MutableState<String>,
    route: SettingsDetailRoute
) {
    if (!isRight) return
    // Null when the back stack is empty; it then never equals `route.name`, so navigation goes
    // ahead.
    val current = controller.currentBackStackEntry?.destination?.route
    // If already on same route, nothing
    if (current == route.name) return
    // `requestLeave` suspends, so this branch runs in a coroutine and `openRight` returns before
    // the outcome is known.
    if (current == SettingsDetailRoute.Temperament.name && route != SettingsDetailRoute.Temperament) {
        scope.launch {
            val allowed = temperamentLeaveCoordinator.requestLeave(
                TemperamentLeaveCoordinatorViewModel.Intent.SwitchDetail(route)
            )
            if (!allowed) return@launch
            // Throttling is checked only after approval, so a denied leave never starts a throttle
            // window.
            if (isNavThrottling(navThrottling)) return@launch
            setNavThrottling(navThrottling, true)
            // This child coroutine clears the flag after `navThrottleMs`; with 300, a second tap
            // within 300 ms is dropped.
            launch { delay(navThrottleMs); setNavThrottling(navThrottling, false) }
            setLastKnownDetail(lastKnownDetail, route.name)
            routeSyncVm.setDesiredDetail(route.name)
            controller.navigate(route.name) {
                // Popping back to "Placeholder" without saving state makes detail screens replace
                // each other rather than stack, and each one opens fresh.
                popUpTo("Placeholder") { saveState = false }
                launchSingleTop = true
                restoreState = false
            }
        }
        return
    }
    if (isNavThrottling(navThrottling)) return
    // The flag is set synchronously before the timer is launched, so a repeat call in the same
    // frame already sees it set.
    setNavThrottling(navThrottling, true)
    scope.launch { delay(navThrottleMs); setNavThrottling(navThrottling, false) }
    // 在真正发起导航前更新，保持约束同步
    setLastKnownDetail(lastKnownDetail, route.name)
    routeSyncVm.setDesiredDetail(route.name)
    controller.navigate(route.name) {
        popUpTo("Placeholder") { saveState = false }
        launchSingleTop = true
        restoreState = false
    }
}

private fun isNavThrottlingFlag(navThrottling: MutableState<Boolean>): Boolean = navThrottling.value

private fun setNavThrottlingFlag(navThrottling: MutableState<Boolean>, throttling: Boolean) { navThrottling.value = throttling }
