/*
 * Builds a settings screen in two panes: the settings list page on one side and a Scaffold holding
 * the detail content on the other. Each list entry that opens a page calls openRight with its own
 * SettingsDetailRoute and the shared desiredRoute, detailRouteRequest and token. The back entry
 * runs leaveSettingsAndClearDesired before calling onBack. Both panes get the same navController,
 * scope and leaveCoordinator, and the detail top bar and the detail content also share
 * presetsModel. The paneState values go unchanged to the detail content.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.navigation.NavHostController
import com.dormerex.NewTuner.ui.theme.pageBg
import kotlinx.coroutines.CoroutineScope

// Split layout: the settings list on the left half, the detail scaffold on the right half.
@Composable
internal fun settingsSplitShellBody(
    settingsModel: SettingsViewModel,
    split: Boolean,
    navController: NavHostController,
    scope: CoroutineScope,
    leaveCoordinator: TemperamentLeaveCoordinatorViewModel,
    desiredRoute: MutableState<String>,
    routeSyncModel: SettingsRouteSyncViewModel,
    showLeaveWarning: MutableState<Boolean>,
    currentRoute: State<String>,
    onBack: () -> Unit,
    onClose: () -> Unit,
    paneInset: Dp,
    detailRouteRequest: MutableState<SettingsDetailRoute?>,
    detailRouteRequestToken: Long,
    presetsModel: SettingsPresetsViewModel,
    pendingRoute: MutableState<String?>,
    route: String,
    detailInset: Dp,
    settingsStore: DataStore<Preferences>,
    subscriptionModel: MemberSubscriptionViewModel,
    memberDetailModel: MemberDetailViewModel,
    paneState: State<*>,
    paneState1: MutableState<*>,
    paneState2: MutableState<*>,
    paneState3: MutableState<*>,
    paneState4: MutableState<*>,
) {
    // Both children take weight(1f), so the width is always split evenly at any screen size;
    // changing one weight changes the ratio.
    Row(Modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // The arguments are passed by position, so the lambdas must stay in the order
            // SettingsListPage declares its parameters. Swapping two lambdas makes those entries
            // open each other's pages without any compile error, because all of them have the same
            // type.
            SettingsListPage(
                settingsModel,
                true,
                {
                    // The openRight calls differ only in their last argument. Every other argument
                    // is the shared split flag, navigation and request state from the caller.
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.Notation)
                },
                {
                    // This entry opens the Temperament page, in the same way as the other
                    // openRight entries.
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.Temperament)
                },
                {
                    // The string names the caller "(split)" so this exit can be told apart when
                    // leaveSettingsAndClearDesired receives it.
                    leaveSettingsAndClearDesired(
                        routeSyncModel, showLeaveWarning, currentRoute, desiredRoute, "onNavigateBack (split)",
                    )
                    // The caller's onBack runs only after the leave handling above has used
                    // routeSyncModel, showLeaveWarning, currentRoute and desiredRoute.
                    onBack()
                },
                {
                    // The TunerStyle entry sits after the back entry and before onClose, matching
                    // the positional order that SettingsListPage expects.
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.TunerStyle)
                },
                onClose,
                {
                    // This entry opens the Logs page, with the same shared state as the other
                    // entries.
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.Logs)
                },
                {
                    // About and AboutLegal are separate routes, each with its own list callback.
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.About)
                },
                {
                    // This entry opens the legal page as its own detail route.
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.AboutLegal)
                },
                {
                    // This entry opens the Login page in the detail pane.
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.Login)
                },
                {
                    // This entry opens the Presets page. That page's state is also given to the
                    // detail top bar and content through presetsModel.
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.Presets)
                },
                {
                    // MemberDetail is the last route entry. The three arguments after it are
                    // passed on as given.
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.MemberDetail)
                },
                true,
                false,
                paneInset,
            )
        }
        // The detail pane applies no window insets of its own.
        Scaffold(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            topBar = {
                settingsSplitTopBar(
                    navController = navController,
                    rowScope = this,
                    scope = scope,
                    leaveCoordinator = leaveCoordinator,
                    presetsModel = presetsModel,
                )
            },
            containerColor = pageBg,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { innerPadding ->
            settingsSplitPaneContent(
                navController = navController,
                settingsModel = settingsModel,
                routeSyncModel = routeSyncModel,
                pendingRoute = pendingRoute,
                route = route,
                paneInset = paneInset,
                detailInset = detailInset,
                leaveCoordinator = leaveCoordinator,
                settingsStore = settingsStore,
                subscriptionModel = subscriptionModel,
                memberDetailModel = memberDetailModel,
                presetsModel = presetsModel,
                paneState = paneState,
                currentRoute = currentRoute,
                paneState1 = paneState1,
                paneState2 = paneState2,
                paneState3 = paneState3,
                paneState4 = paneState4,
                innerPadding = innerPadding,
            )
        }
    }
}
