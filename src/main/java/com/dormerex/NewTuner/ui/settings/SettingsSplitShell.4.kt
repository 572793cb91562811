/*
 * Private composables and helpers for the settings screen's split layout: a top bar, a right-pane
 * content wrapper and a single-pane content wrapper, plus helpers that handle back navigation and
 * keep routes in sync. The top bar takes the current back-stack route, turns it into a
 * SettingsDetailRoute, and uses that route to choose the title, the back button and the action
 * buttons. Both content wrappers read shared State holders into plain values and remembered
 * callbacks, then hand them to their nav hosts. observeDestinationChanges and handleSystemBack
 * keep the desired detail route in SettingsRouteSyncViewModel in step with navigation.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.dormerex.NewTuner.ui.theme.pageBg
import com.dormerex.NewTuner.ui.theme.textPrimary
import com.dormerex.NewTuner.ui.utils.PlainIconButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RowScope.SettingsTopBar(
    navController: NavHostController,
    scope: CoroutineScope,
    temperamentCoordinator: TemperamentLeaveCoordinatorViewModel,
    presetsViewModel: SettingsPresetsViewModel
) {
    // currentBackStackEntryAsState makes this bar recompose after each navigation, so the title,
    // back button and actions follow the route.
    val backStackEntry = navController.currentBackStackEntryAsState().value
    val currentRoute = backStackEntry?.destination?.route
    // 未知路由回退到 Placeholder
    val currentDetail = runCatching {
        // valueOf throws for any name that is not an enum constant, and runCatching turns that
        // into Placeholder. A null route is first swapped for Placeholder's own name, so it
        // resolves to Placeholder without throwing.
        SettingsDetailRoute.valueOf(currentRoute ?: SettingsDetailRoute.Placeholder.name)
    }.getOrDefault(SettingsDetailRoute.Placeholder)

    // Zero insets stop the bar from adding its own system-bar padding.
    TopAppBar(
        windowInsets = WindowInsets(0, 0, 0, 0),
        title = { Text(routeTitle(currentDetail)) },
        navigationIcon = {
            // 仅在存在返回链的详情页显示返回键
            if (DETAIL_ROUTE_CHAINS.containsKey(currentDetail)) {
                // The click goes through handleDetailAction and not a plain pop, so the
                // temperament page can run its own leave logic.
                PlainIconButton(
                    onClick = {
                        handleDetailAction(
                            currentDetail = currentDetail,
                            scope = scope,
                            navController = navController,
                            temperamentCoordinator = temperamentCoordinator
                        )
                    },
                    icon = { _ ->
                        Icon(
                            Icons.AutoMirrored.Default.ArrowBack,
                            contentDescription = "返回"
                        )
                    }
                )
            }
        },
        actions = {
            when (currentDetail) {
                // Only MemberAvatar and Presets get action buttons. Every other route shows an
                // empty actions slot.
                SettingsDetailRoute.MemberAvatar -> AvatarOverflowMenu()
                SettingsDetailRoute.Presets -> PresetsTopBarActions(presetsViewModel)
                else -> Unit
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = pageBg,
            scrolledContainerColor = pageBg,
            navigationIconContentColor = textPrimary,
            titleContentColor = textPrimary,
            actionIconContentColor = textPrimary
        )
    )
}

/**
 * Chooses how the top-bar back button leaves the current detail page.
 */
private fun handleDetailAction(
    currentDetail: SettingsDetailRoute,
    scope: CoroutineScope,
    navController: NavHostController,
    temperamentCoordinator: TemperamentLeaveCoordinatorViewModel
) {
    when (currentDetail) {
        SettingsDetailRoute.Temperament -> {
            // Temperament leaves through the coordinator inside scope.launch, so the click returns
            // at once and leaveWithDrinkCheck decides whether and when navController moves.
            scope.launch { temperamentCoordinator.leaveWithDrinkCheck(navController) }
        }
        else -> {
            // Every other route just pops one entry, and the Boolean result is ignored.
            navController.popBackStack()
        }
    }
}

@Composable
private fun RightPaneContent(
    navController: NavHostController,
    appViewModel: SettingsViewModel,
    routeSyncViewModel: SettingsRouteSyncViewModel,
    entrySlidePendingState: MutableState<Boolean>,
    currentDetailDestination: String?,
    cardWidthDp: Float,
    cardPaddingDp: Float,
    temperamentCoordinator: TemperamentLeaveCoordinatorViewModel,
    appDataStore: DataStore<Preferences>,
    membershipVm: MemberSubscriptionViewModel,
    avatarVm: MemberDetailViewModel,
    presetsViewModel: SettingsPresetsViewModel,
    settingsUiState: State<SettingsUi>,
    desiredDetailRouteState: State<String?>,
    rightPaneLeaveListPeekState: MutableState<Boolean>,
    rightPaneLeaveListCleanupTargetState: MutableState<Int>,
    tunerPresetKeyCounterState: MutableState<Int>,
    lastDestinationRouteState: MutableState<String?>,
    padding: PaddingValues
) {
    // Reading each .value here during composition subscribes this composable to those states, so a
    // change recomposes it and reaches the nav host.
    val accentColor = settingsUiState.value.accentColor
    val desiredDetailRouteName = desiredDetailRouteState.value
    val rightPaneLeaveListPeek = rightPaneLeaveListPeekState.value
    val rightPaneLeaveListCleanupTarget = rightPaneLeaveListCleanupTargetState.value
    val tunerPresetKeyCounter = tunerPresetKeyCounterState.value
    // Keyed on the view model, so the nav host gets the same lambda instance across recompositions
    // unless the view model changes.
    val onDesiredChange = remember(routeSyncViewModel) {
        { routeName: String -> routeSyncViewModel.setDesiredDetail(routeName) }
    }
    // Each pop-back in the right host calls consumeEntrySlideOnce with the pending-slide flag, the
    // last-destination holder and the "RightHost" tag.
    val onRightPopBack = remember(entrySlidePendingState) {
        {
            consumeEntrySlideOnce(
                entrySlidePendingState,
                lastDestinationRouteState,
                "RightHost"
            )
        }
    }
    // In the container modifier, padding comes before background, so the scaffold padding is left
    // unpainted. clipToBounds keeps detail content from drawing outside the pane.
    RightDetailNavHost(
        navController = navController,
        viewModel = appViewModel,
        accentColor = accentColor,
        desiredDetailRouteName = desiredDetailRouteName,
        onDesiredChange = onDesiredChange,
        rightPaneLeaveListPeek = rightPaneLeaveListPeek,
        rightPaneLeaveListCleanupTarget = rightPaneLeaveListCleanupTarget,
        onRightPopBack = onRightPopBack,
        tunerPresetKeyCounter = tunerPresetKeyCounter,
        currentDetailDestination = currentDetailDestination,
        cardWidthDp = cardWidthDp,
        cardPaddingDp = cardPaddingDp,
        temperamentCoordinator = temperamentCoordinator,
        svgContainerModifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .background(pageBg)
            .clipToBounds(),
        appDataStore = appDataStore,
        membershipVm = membershipVm,
        avatarVm = avatarVm,
        presetsViewModel = presetsViewModel
    )
}

/**
 * These thin accessors read or write the current value of a state holder. readSlideFlag is used by
 * the destination listener below.
 */
private fun readSlideFlag(flag: MutableState<Boolean>): Boolean = flag.value
private fun writeSlideFlag(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
private fun readEntryFlag(flag: MutableState<Boolean>): Boolean = flag.value
private fun writeEntryFlag(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }

// 单栏时把导航目的地同步为期望的详情页
private fun DisposableEffectScope.observeDestinationChanges(
    isLandscape: Boolean,
    navController: NavHostController,
    isIndicatorDrag: State<Boolean>,
    isEdge: State<Boolean>,
    routeSyncViewModel: SettingsRouteSyncViewModel,
    rightPaneLeaveListPeekState: MutableState<Boolean>
): DisposableEffectResult {
    // In landscape no listener is added, and the effect disposes as a no-op.
    if (isLandscape) return onDispose { }
    // The listener reads isIndicatorDrag and isEdge through .value when each destination change
    // fires. So it sees their current values, not the ones held at registration.
    val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
        if (!isIndicatorDrag.value || !isEdge.value) {
            // Unless an indicator drag at the edge is in progress, the listener leaves the desired
            // route alone.
            return@OnDestinationChangedListener
        }
        val route = detailRouteFromName(destination.route)
        // A destination that maps to a detail route becomes the desired detail. Arriving at "list"
        // clears the desired route only while the leave-list peek flag is set. Any other
        // destination changes nothing.
        if (route != null) {
            routeSyncViewModel.setDesiredDetail(route.name)
        } else if (destination.route == "list" && readSlideFlag(rightPaneLeaveListPeekState)) {
            routeSyncViewModel.clearDesired()
        }
    }
    // Adding the listener here and removing it in onDispose keeps each run of the effect to
    // exactly one registered listener.
    navController.addOnDestinationChangedListener(listener)
    return onDispose { navController.removeOnDestinationChangedListener(listener) }
}

/**
 * Handles system back in single-pane mode: go up one level if possible, otherwise leave settings.
 */
private fun handleSystemBack(
    navController: NavHostController,
    exitToMain: () -> Unit,
    routeSyncViewModel: SettingsRouteSyncViewModel,
    entrySlidePendingState: MutableState<Boolean>,
    desiredDetailRouteState: State<String?>,
    lastDestinationRouteState: MutableState<String?>
) {
    // navigateUp returns false when there is nothing above the current destination. Only then does
    // settings clear its state and exit.
    if (!navController.navigateUp()) {
        // The desired detail and the slide and route holders are cleared before exitToMain, tagged
        // with the reason string. This way the next entry does not reopen a stale detail page.
        leaveSettingsAndClearDesired(
            routeSyncViewModel,
            entrySlidePendingState,
            desiredDetailRouteState,
            lastDestinationRouteState,
            "system back (single root)"
        )
        exitToMain()
    }
}

/**
 * These are integer counterparts of the flag accessors, for the counter and cleanup-target states.
 */
private fun readIntValue(flag: MutableState<Int>): Int = flag.value
private fun writeIntValue(flag: MutableState<Int>, value: Int) { flag.value = value }

/**
 * Does the same state unpacking as RightPaneContent, but for SinglePaneNavHost. It passes the
 * shared peek and cleanup-target states under single-pane names, adds exit, landscape and
 * authentication inputs, and uses a plain full-size modifier with no padding or background.
 */
@Composable
private fun SinglePaneContent(
    navController: NavHostController,
    appViewModel: SettingsViewModel,
    cardWidthDp: Float,
    cardPaddingDp: Float,
    exitToMain: () -> Unit,
    routeSyncViewModel: SettingsRouteSyncViewModel,
    entrySlidePendingState: MutableState<Boolean>,
    isLandscape: Boolean,
    currentDetailDestination: String?,
    temperamentCoordinator: TemperamentLeaveCoordinatorViewModel,
    appDataStore: DataStore<Preferences>,
    membershipVm: MemberSubscriptionViewModel,
    avatarVm: MemberDetailViewModel,
    presetsViewModel: SettingsPresetsViewModel,
    openAuthentication: () -> Unit,
    settingsUiState: State<SettingsUi>,
    desiredDetailRouteState: State<String?>,
    rightPaneLeaveListPeekState: MutableState<Boolean>,
    rightPaneLeaveListCleanupTargetState: MutableState<Int>,
    tunerPresetKeyCounterState: MutableState<Int>,
    lastDestinationRouteState: MutableState<String?>
) {
    val accentColor = settingsUiState.value.accentColor
    val desiredDetailRouteName = desiredDetailRouteState.value
    val rightPaneLeaveListPeek = rightPaneLeaveListPeekState.value
    val rightPaneLeaveListCleanupTarget = rightPaneLeaveListCleanupTargetState.value
    val tunerPresetKeyCounter = tunerPresetKeyCounterState.value
    // This callback is remembered per view model, like the right pane's, so the nav host sees a
    // stable lambda.
    val onDesiredChange = remember(routeSyncViewModel) {
        { routeName: String -> routeSyncViewModel.setDesiredDetail(routeName) }
    }
    // The single host's pop-back consumes the same pending-slide flag as the right host, but logs
    // it under the "SingleHost" tag.
    val onSinglePopBack = remember(entrySlidePendingState) {
        {
            consumeEntrySlideOnce(
                entrySlidePendingState,
                lastDestinationRouteState,
                "SingleHost"
            )
        }
    }
    SinglePaneNavHost(
        navController = navController,
        viewModel = appViewModel,
        accentColor = accentColor,
        cardWidthDp = cardWidthDp,
        cardPaddingDp = cardPaddingDp,
        exitToMain = exitToMain,
        desiredDetailRouteName = desiredDetailRouteName,
        onDesiredChange = onDesiredChange,
        singleLeaveListPeek = rightPaneLeaveListPeek,
        singleLeaveListCleanupTarget = rightPaneLeaveListCleanupTarget,
        onSinglePopBack = onSinglePopBack,
        isLandscape = isLandscape,
        tunerPresetKeyCounter = tunerPresetKeyCounter,
        currentDetailDestination = currentDetailDestination,
        temperamentCoordinator = temperamentCoordinator,
        svgContainerModifier = Modifier.fillMaxSize(),
        appDataStore = appDataStore,
        membershipVm = membershipVm,
        avatarVm = avatarVm,
        presetsViewModel = presetsViewModel,
        openAuthentication = openAuthentication
    )
}
