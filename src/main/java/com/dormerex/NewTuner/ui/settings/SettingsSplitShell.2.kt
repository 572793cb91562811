/*
 * Lays out the settings detail area of a split screen and keeps its navigation in step with the
 * shared route-sync view model. When showBottomBar is true, a listener on detailNav records each
 * detail destination and may push it as the desired detail; contentBody then draws the pane.
 * Otherwise placeNav drives the screen: effects sync the placeholder, detail navigation and UI
 * scale, back presses are handled here, and a tablet-mode flag is derived for contentOverlay. Both
 * branches provide the overlay height h through a composition local. The UI-scale picker dialog is
 * drawn over either branch while the settings UI state asks for it.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

/**
 * Content read outside a provider gets 0.dp. Because the local is static, a new provided value
 * recomposes the whole subtree under the provider rather than only its readers.
 */
private val LocalBottomOverlayExtra: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { 0.dp }

// Content of the split settings shell: the detail pane with its route sync, back handling
// and the UI-scale dialog.
@Composable
private fun settingsSplitShellContent(
    wUi: Dp,
    selectAllInPlacement: Dp,
    showBottomBar: Boolean,
    detailRouteName: State<String?>,
    detailRouteNameLogged: MutableState<String?>,
    routeSync: SettingsRouteSyncViewModel,
    detailNav: NavHostController,
    h: Dp,
    s0: MutableState<Boolean>,
    placeNav: NavHostController,
    showUiScaleDialog: MutableState<Boolean>,
    onRequestPlaceholder: () -> Unit,
    configuration: android.content.res.Configuration,
    isWindowNarrowUi: Boolean,
    placeholderEnterComplete: Boolean,
    uiScale: Float,
    settingsViewModel: SettingsViewModel,
    isMuted: MutableState<Boolean>,
    currentScfShortBeep: MutableState<Int>,
    settingsShellScope: CoroutineScope,
    leaveCoordinator: TemperamentLeaveCoordinatorViewModel,
    onBack: () -> Unit,
    isContentVisible: MutableState<Boolean>,
    liveConfigRefreshTrigger: Long,
    settingsPresetsViewModel: SettingsPresetsViewModel,
    detailListScrollStoredA: MutableState<String?>,
    detailRouteNameStored: String?,
    a4SplitScale: Float,
    settingsPreferencesDataStore: DataStore<*>,
    memberSubscriptionViewModel: MemberSubscriptionViewModel,
    memberDetailViewModel: MemberDetailViewModel,
    sui: State<SettingsUi>,
    scfBleAutoRestorePersistentSession: MutableState<Boolean>,
    globalFit: MutableState<Boolean>,
    entitlementUi: MutableState<Boolean>,
    arPlayStop: MutableState<Boolean>,
) {
    // The start and end paddings inset both panes horizontally, and children without their own
    // alignment are pinned to the top-left corner.
    Box(modifier = Modifier.fillMaxSize().padding(start = wUi, end = selectAllInPlacement), contentAlignment = Alignment.TopStart) {
        if (showBottomBar) {
            // Both route values are keys, so a change to either cancels the running sync and
            // starts a fresh one.
            LaunchedEffect(showBottomBar, detailRouteName.value, detailRouteNameLogged.value) {
                syncRouteDetail(showBottomBar, routeSync, detailRouteName, detailRouteNameLogged, isMuted)
            }
            // These updated-state holders let the listener below read the latest flags and stored
            // route without being removed and added again on every recomposition.
            val s0Updated = rememberUpdatedState(s0.value)
            val mutedUpdated = rememberUpdatedState(isMuted.value)
            val routeForSync = rememberUpdatedState(detailRouteName.value)
            // Besides the nav controller, the listener is also re-registered whenever
            // currentScfShortBeep changes value.
            DisposableEffect(detailNav, showBottomBar, currentScfShortBeep.value) {
                if (!showBottomBar) return@DisposableEffect onDispose { }
                // Each destination change maps the route string through detailRouteFromName. A
                // known detail always updates the logged name, but it becomes the desired detail
                // only when s0 and isMuted are both true.
                val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
                    val label = destination.route
                    detailRouteFromName(label)?.let {
                        detailRouteNameLogged.value = it.name
                        if (s0Updated.value && mutedUpdated.value) routeSync.setDesiredDetail(it.name)
                    }
                        ?: run {
                            // An unmapped route matters only when it is exactly "Placeholder" and
                            // both flags are true. For example, a stored route of null or ""
                            // clears the desired detail, while any non-empty stored name leaves it
                            // as it is.
                            if (label == "Placeholder" && s0Updated.value && mutedUpdated.value) {
                                val stored = routeForSync.value
                                // A pending detail route keeps the desired detail.
                                if (stored.isNullOrEmpty()) routeSync.clearDesired()
                            }
                        }
                }
                detailNav.addOnDestinationChangedListener(listener)
                // Removing the listener on dispose keeps a key change from leaving two listeners
                // attached to the same controller.
                onDispose { detailNav.removeOnDestinationChangedListener(listener) }
            }
            CompositionLocalProvider(LocalBottomOverlayExtra provides h) {
                contentBody(
                    settingsViewModel = settingsViewModel,
                    showBottomBar = showBottomBar,
                    detailNav = detailNav,
                    settingsShellScope = settingsShellScope,
                    leaveCoordinator = leaveCoordinator,
                    detailRouteNameLogged = detailRouteNameLogged,
                    routeSync = routeSync,
                    showUiScaleDialog = showUiScaleDialog,
                    detailRouteName = detailRouteName,
                    onRequestPlaceholder = onRequestPlaceholder,
                    onBack = onBack,
                    h = h,
                    isContentVisible = isContentVisible,
                    liveConfigRefreshTrigger = liveConfigRefreshTrigger,
                    settingsPresetsViewModel = settingsPresetsViewModel,
                    detailListScrollStoredA = detailListScrollStoredA,
                    detailRouteNameStored = detailRouteNameStored,
                    a4SplitScale = a4SplitScale,
                    settingsPreferencesDataStore = settingsPreferencesDataStore,
                    memberSubscriptionViewModel = memberSubscriptionViewModel,
                    memberDetailViewModel = memberDetailViewModel,
                    sui = sui,
                    s0 = s0,
                    scfBleAutoRestorePersistentSession = scfBleAutoRestorePersistentSession,
                    globalFit = globalFit,
                    entitlementUi = entitlementUi,
                )
            }
        } else {
            // Both flags live only while this branch is composed: placeholderSelected starts false
            // and buttonAnimate starts true, and switching branches resets them.
            val placeholderSelected = remember { mutableStateOf(false) }
            val buttonAnimate = remember { mutableStateOf(true) }
            val s0Value = s0.value
            val routeStateValue = detailRouteName.value
            // s0 and the detail route are read into locals so that they act as effect keys. A
            // change to either restarts the placeholder sync.
            LaunchedEffect(showBottomBar, s0Value, routeStateValue) {
                syncPlaceholder(showBottomBar, arPlayStop, placeholderSelected, s0)
            }
            val s0Updated = rememberUpdatedState(s0.value)
            val arPlayStopUpdated = rememberUpdatedState(arPlayStop.value)
            // Registration is delegated to placeNavDestinationEffect, whose result serves as this
            // effect's dispose handler. It reads s0 and arPlayStop through updated-state holders,
            // so their latest values are seen without re-registering.
            DisposableEffect(placeNav, showBottomBar, currentScfShortBeep.value) {
                placeNavDestinationEffect(showBottomBar, placeNav, s0Updated, arPlayStopUpdated, routeSync, placeholderSelected)
            }
            LaunchedEffect(showBottomBar, detailRouteName.value, detailRouteNameLogged.value) {
                syncDetailNav(showBottomBar, detailNav, routeSync, detailRouteName, detailRouteNameLogged, isMuted)
            }
            // With no enabled flag, this handler takes every back press for as long as the else
            // branch is composed.
            BackHandler {
                onBackPressedAction(placeNav, onRequestPlaceholder, routeSync, showUiScaleDialog, detailRouteName, detailRouteNameLogged)
            }
            // rememberSaveable survives activity recreation, so right after a rotation this still
            // holds the old orientation while configuration reports the new one.
            val orientationState = rememberSaveable { mutableStateOf(configuration.orientation) }
            // True right after the device turned from landscape to portrait.
            val rotatedToPortrait = orientationState.value == Configuration.ORIENTATION_LANDSCAPE && configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // syncOrientation runs once per orientation value that the configuration reports.
            LaunchedEffect(configuration.orientation) { syncOrientation(configuration, orientationState) }
            // Tablet mode needs a wide window and no fresh landscape-to-portrait turn, plus either
            // a finished button animation or a completed placeholder entrance. For example, a wide
            // window with buttonAnimate true and placeholderEnterComplete false gives false.
            val isTabletMode =
                !isWindowNarrowUi && !rotatedToPortrait &&
                        (!buttonAnimate.value || placeholderEnterComplete)
            CompositionLocalProvider(LocalBottomOverlayExtra provides h) {
                contentOverlay(
                    placeNav = placeNav,
                    settingsViewModel = settingsViewModel,
                    h = h,
                    a4SplitScale = a4SplitScale,
                    onRequestPlaceholder = onRequestPlaceholder,
                    routeSync = routeSync,
                    detailListScrollStoredA = detailListScrollStoredA,
                    inTablet = isTabletMode,
                    detailRouteNameStored = detailRouteNameStored,
                    leaveCoordinator = leaveCoordinator,
                    settingsPreferencesDataStore = settingsPreferencesDataStore,
                    memberSubscriptionViewModel = memberSubscriptionViewModel,
                    memberDetailViewModel = memberDetailViewModel,
                    settingsPresetsViewModel = settingsPresetsViewModel,
                    onBack = onBack,
                    sui = sui,
                    detailRouteName = detailRouteName,
                    s0 = s0,
                    scfBleAutoRestorePersistentSession = scfBleAutoRestorePersistentSession,
                    globalFit = globalFit,
                    entitlementUi = entitlementUi,
                )
            }
            // The UI-scale sync reruns on each change of s0 or the detail route, and it works with
            // the placeholder and animation flags of this branch.
            LaunchedEffect(s0.value, detailRouteName.value) {
                syncUiScale(s0, buttonAnimate, placeholderSelected)
            }
        }
        // The dialog is declared after the branch content inside the same Box, so it is drawn on
        // top of either pane.
        if (sui.value.showUiScaleDialog) {
            val selectedState = sui.value.pendingUiScale
            // A pending scale chosen in the dialog wins. With none, the current uiScale goes
            // through clampRound01 as the starting selection.
            val scaleState = selectedState ?: clampRound01(uiScale)
            val accentState = sui.value.accentColor
            // Remembering these method references per view model gives the dialog stable callbacks
            // across recompositions.
            val previewScale = remember(settingsViewModel) { settingsViewModel::setPendingUiScale }
            val dismissDialog = remember(settingsViewModel) { settingsViewModel::closeUiScaleDialog }
            // Cancel clears any override before closing. The confirm callback below applies the
            // rounded scale as the override and then closes. Both lambdas are rebuilt on each
            // recomposition.
            val dialogClose = fun() { settingsViewModel.clearUiScaleOverride(); settingsViewModel.closeUiScaleDialog() }
            val uiState = fun(rounded: Float) { settingsViewModel.setUiScaleOverride(rounded); settingsViewModel.closeUiScaleDialog() }
            // The arguments are positional, so their order must match the parameter order of
            // UiScalePickerDialog.
            UiScalePickerDialog(accentState, uiScale, scaleState, previewScale, dismissDialog, dialogClose, uiState)
        }
    }
}
