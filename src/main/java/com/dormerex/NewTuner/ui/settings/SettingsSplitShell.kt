@file:JvmName("SettingsSplitShellKt")
@file:JvmMultifileClass

package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.datastore.core.DataStore
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.Scaffold
import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.ui.theme.pageBg
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.draw.clipToBounds
import androidx.navigation.compose.currentBackStackEntryAsState
import com.dormerex.NewTuner.ui.theme.textPrimary
import com.dormerex.NewTuner.ui.utils.PlainIconButton
import kotlinx.coroutines.launch
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.Color
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.logs.LogsPage
import com.dormerex.NewTuner.ui.about.FaqPage
import com.dormerex.NewTuner.ui.about.FeaturePage
import com.dormerex.NewTuner.ui.about.LegalPage
import com.dormerex.NewTuner.ui.about.LibrariesPage
import com.dormerex.NewTuner.ui.theme.textSecondary
import kotlinx.coroutines.delay
import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import com.dormerex.NewTuner.ui.about.AboutListPage
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.navigation.NavGraphBuilder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.zIndex
import com.dormerex.NewTuner.ui.theme.PageBg
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.material3.ExperimentalMaterial3Api
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MenuDefaults
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.ui.theme.cardBg
import java.io.File
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.material.icons.filled.AccountCircle
import coil.compose.AsyncImage
import kotlinx.coroutines.flow.map
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Surface
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.core.view.ViewCompat
import androidx.window.layout.FoldingFeature
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowInsetsCompat
import com.dormerex.NewTuner.ui.common.addInsetsCallback
import com.dormerex.NewTuner.ui.common.removeInsetsCallback
import kotlin.comparisons.maxOf

/** 导航日志标签。 */
private const val NAVTAG = "SettingsNav"

/** 设置列表页路由。 */
private const val ROUTE_LIST = "list"

/** 入场遮罩保持时长与滑入时长（毫秒）。 */
private const val ENTRY_MASK_HOLD_MS = 352L + 100L
/**
 * Evaluates to 420 ms, the same duration as the tween(420) slides used below. ENTRY_MASK_HOLD_MS
 * above evaluates to 452 ms, the same as the literal mask delays, so keep the constants and the
 * literals in step when changing either.
 */
private const val ENTRY_SLIDE_MS = 320L + 100L
/** 二、三级详情页到其所属路由链（父页面在前）的映射。 */
internal val DETAIL_ROUTE_CHAINS: Map<SettingsDetailRoute, List<SettingsDetailRoute>> = mapOf(
    SettingsDetailRoute.MemberAvatar to listOf(
        SettingsDetailRoute.MemberDetail,
        SettingsDetailRoute.MemberAvatar,
    ),
    SettingsDetailRoute.MemberSubscription to listOf(
        SettingsDetailRoute.MemberDetail,
        SettingsDetailRoute.MemberSubscription,
    ),
    SettingsDetailRoute.ChangePassword to listOf(
        SettingsDetailRoute.MemberDetail,
        SettingsDetailRoute.ChangePassword,
    ),
    SettingsDetailRoute.DeleteAccount to listOf(
        SettingsDetailRoute.MemberDetail,
        SettingsDetailRoute.DeleteAccount,
    ),
    SettingsDetailRoute.DeviceLogin to listOf(
        SettingsDetailRoute.MemberDetail,
        SettingsDetailRoute.DeviceLogin,
    ),
    SettingsDetailRoute.Register to listOf(
        SettingsDetailRoute.Login,
        SettingsDetailRoute.Register,
    ),
    SettingsDetailRoute.ForgotPassword to listOf(
        SettingsDetailRoute.Login,
        SettingsDetailRoute.ForgotPassword,
    ),
    SettingsDetailRoute.AboutFeature to listOf(
        SettingsDetailRoute.About,
        SettingsDetailRoute.AboutFeature,
    ),
    SettingsDetailRoute.AboutFaq to listOf(
        SettingsDetailRoute.About,
        SettingsDetailRoute.AboutFaq,
    ),
    SettingsDetailRoute.AboutLibraries to listOf(
        SettingsDetailRoute.About,
        SettingsDetailRoute.AboutLibraries,
    ),
)

/** 取 [NavDestination.route] 作为目的地标识；没有 route 时退回 `id`。 */
private fun NavDestination.routeOrId(): String = route ?: id.toString()

/** 按 [LocalBottomOverlayExtra] 生成仅含底部的内边距。 */
@Composable
fun rememberBottomOverlayPadding(): PaddingValues {
    // Reads the nearest provided value. Inside SettingsSplitShellContent both layouts provide h,
    // so with h = 56.dp this returns PaddingValues(bottom = 56.dp) and leaves the other sides at
    // zero.
    val extra = LocalBottomOverlayExtra.current
    return PaddingValues(bottom = extra)
}

/**
 * Modifier form of the same value. It pads only the bottom edge by the provided extra, so a page
 * can reserve room for the bottom overlay without building PaddingValues. Being composable, it can
 * only be called during composition.
 */
@Composable
fun Modifier.bottomOverlayPadding(): Modifier {
    val extra = LocalBottomOverlayExtra.current
    return this.padding(bottom = extra)
}



// Content of the split settings shell: the detail pane with its route sync, back handling
// and the UI-scale dialog.
@Composable
internal fun SettingsSplitShellContent(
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
    detailListScrollStoredA: MutableState<Boolean>,
    detailRouteNameStored: String?,
    a4SplitScale: Dp,
    settingsPreferencesDataStore: DataStore<Preferences>,
    memberSubscriptionViewModel: MemberSubscriptionViewModel,
    memberDetailViewModel: MemberDetailViewModel,
    sui: State<SettingsUi>,
    scfBleAutoRestorePersistentSession: MutableState<Int>,
    globalFit: MutableState<Int>,
    entitlementUi: MutableState<String?>,
    arPlayStop: MutableState<Boolean>,
) {
    // The root Box insets all content by wUi at the start and by selectAllInPlacement at the end.
    // Both layouts and the UI-scale dialog live inside it, and the dialog is composed after the
    // layouts, so it draws on top of them.
    Box(modifier = Modifier.fillMaxSize().padding(start = wUi, end = selectAllInPlacement), contentAlignment = Alignment.TopStart) {
        // showBottomBar picks the layout. True composes the two-pane split body; false composes
        // the single-pane host, in which the list and the details share one NavHost.
        if (showBottomBar) {
            // Restarts whenever either route name changes, so the sync runs again for each new
            // desired or recorded detail route. Leaving the split branch cancels it.
            LaunchedEffect(showBottomBar, detailRouteName.value, detailRouteNameLogged.value) {
                // SettingsRouteSyncEffect returns a block that is then run with this effect's
                // coroutine scope, so its work is cancelled together with the effect.
                SettingsRouteSyncEffect(showBottomBar, routeSync, detailRouteName, detailRouteNameLogged, isMuted)(this)
            }
            // These wrappers let the destination listener below read the latest s0, isMuted and
            // detailRouteName values without being re-registered on each change. This is needed
            // because the DisposableEffect is not keyed on them.
            val s0Updated = rememberUpdatedState(s0.value)
            val mutedUpdated = rememberUpdatedState(isMuted.value)
            val routeForSync = rememberUpdatedState(detailRouteName.value)
            // Re-registers the listener when the detail controller, the layout flag or
            // currentScfShortBeep changes. The old listener is removed in onDispose first, so only
            // one is attached at a time.
            DisposableEffect(detailNav, showBottomBar, currentScfShortBeep.value) {
                if (!showBottomBar) return@DisposableEffect onDispose { }
                // Runs on every destination change of the right-hand host.
                // addOnDestinationChangedListener also invokes it at once for the current
                // destination when the back stack is not empty.
                val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
                    val label = destination.route
                    // A destination whose route maps to a detail route is always recorded in
                    // detailRouteNameLogged. It also becomes the desired detail, but only while s0
                    // and isMuted are both currently true. For example, arriving at AboutFaq with
                    // s0 false records AboutFaq but leaves the desired detail alone.
                    detailRouteFromName(label)?.let {
                        detailRouteNameLogged.value = it.name
                        if (s0Updated.value && mutedUpdated.value) routeSync.setDesiredDetail(it.name)
                    }
                        ?: run {
                            // An unmapped route matters only when it is the Placeholder start page
                            // and both flags are true. In that case the desired detail is cleared,
                            // unless a detail route name is still held in detailRouteName.
                            if (label == "Placeholder" && s0Updated.value && mutedUpdated.value) {
                                val stored = routeForSync.value
                                // A pending detail route keeps the desired detail.
                                if (stored.isNullOrEmpty()) routeSync.clearDesired()
                            }
                        }
                }
                detailNav.addOnDestinationChangedListener(listener)
                onDispose { detailNav.removeOnDestinationChangedListener(listener) }
            }
            // Everything inside reads h through LocalBottomOverlayExtra, so
            // rememberBottomOverlayPadding and bottomOverlayPadding in the detail pages return
            // this value.
            CompositionLocalProvider(LocalBottomOverlayExtra provides h) {
                // Arguments are positional and land on differently named parameters of
                // settingsSplitShellBody. For example, showUiScaleDialog fills showLeaveWarning,
                // onRequestPlaceholder fills onBack, and isContentVisible fills
                // detailRouteRequest. Reordering either list silently rewires the callbacks.
                settingsSplitShellBody(
                    settingsViewModel,
                    showBottomBar,
                    detailNav,
                    settingsShellScope,
                    leaveCoordinator,
                    detailRouteNameLogged,
                    routeSync,
                    showUiScaleDialog,
                    detailRouteName,
                    onRequestPlaceholder,
                    onBack,
                    h,
                    isContentVisible,
                    liveConfigRefreshTrigger,
                    settingsPresetsViewModel,
                    detailListScrollStoredA,
                    detailRouteNameStored,
                    a4SplitScale,
                    settingsPreferencesDataStore,
                    memberSubscriptionViewModel,
                    memberDetailViewModel,
                    sui,
                    s0,
                    scfBleAutoRestorePersistentSession,
                    globalFit,
                    entitlementUi,
                )
            }
        } else {
            // placeholderSelected starts false and lives only while the single-pane branch is
            // composed. It is shared by enableSingleAndList, the destination listener and the
            // mount effect below.
            val placeholderSelected = remember { mutableStateOf(false) }
            // buttonAnimate starts true. While it stays true, isTabletMode also depends on
            // placeholderEnterComplete.
            val buttonAnimate = remember { mutableStateOf(true) }
            // Reading the values here makes s0 and detailRouteName keys of the effect below, so
            // that effect restarts whenever either one changes.
            val s0Value = s0.value
            val routeStateValue = detailRouteName.value
            LaunchedEffect(showBottomBar, s0Value, routeStateValue) {
                enableSingleAndList(showBottomBar, arPlayStop, placeholderSelected, s0)
            }
            val s0Updated = rememberUpdatedState(s0.value)
            val arPlayStopUpdated = rememberUpdatedState(arPlayStop.value)
            // showBottomBar is false in this branch, so observeDestinationChanges does register
            // its listener on placeNav. The updated-state wrappers keep the listener's flag checks
            // current without re-registering it.
            DisposableEffect(placeNav, showBottomBar, currentScfShortBeep.value) {
                observeDestinationChanges(showBottomBar, placeNav, s0Updated, arPlayStopUpdated, routeSync, placeholderSelected)
            }
            // Receives detailNav, the controller the split branch gives to the right pane, even in
            // single-pane mode. It runs again whenever either route name changes.
            LaunchedEffect(showBottomBar, detailRouteName.value, detailRouteNameLogged.value) {
                syncRouteDetail(showBottomBar, detailNav, routeSync, detailRouteName, detailRouteNameLogged, isMuted)
            }
            // While the single-pane layout is composed, system back goes to handleSystemBack. It
            // navigates up inside the host and leaves settings only at the host's root. The split
            // branch installs no BackHandler in this function.
            BackHandler {
                handleSystemBack(placeNav, onRequestPlaceholder, routeSync, showUiScaleDialog, detailRouteName, detailRouteNameLogged)
            }
            // rememberSaveable keeps the last seen orientation across the configuration change a
            // rotation causes. Right after turning to portrait, the saved value therefore still
            // says landscape until trackOrientation updates it.
            val orientationState = rememberSaveable { mutableStateOf(configuration.orientation) }
            // True right after the device turned from landscape to portrait.
            val rotatedToPortrait = orientationState.value == Configuration.ORIENTATION_LANDSCAPE && configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // Keyed on the orientation, so trackOrientation runs once per rotation, after the
            // composition that computed rotatedToPortrait.
            LaunchedEffect(configuration.orientation) { trackOrientation(configuration, orientationState) }
            // Worked case: a wide window (isWindowNarrowUi false) with no fresh rotation,
            // buttonAnimate still true and placeholderEnterComplete false gives false. Once
            // buttonAnimate turns false, or the placeholder entry completes, it becomes true. A
            // narrow window, or a device that just rotated to portrait, never counts as tablet
            // mode.
            val isTabletMode =
                !isWindowNarrowUi && !rotatedToPortrait &&
                        (!buttonAnimate.value || placeholderEnterComplete)
            CompositionLocalProvider(LocalBottomOverlayExtra provides h) {
                // Positional again. isTabletMode fills isLandscape, which SinglePaneContent passes
                // on as animationsEnabled. detailListScrollStoredA fills entrySlidePendingState,
                // the flag that consumeEntrySlideOnce sets.
                SinglePaneContent(
                    placeNav,
                    settingsViewModel,
                    h,
                    a4SplitScale,
                    onRequestPlaceholder,
                    routeSync,
                    detailListScrollStoredA,
                    isTabletMode,
                    detailRouteNameStored,
                    leaveCoordinator,
                    settingsPreferencesDataStore,
                    memberSubscriptionViewModel,
                    memberDetailViewModel,
                    settingsPresetsViewModel,
                    onBack,
                    sui,
                    detailRouteName,
                    s0,
                    scfBleAutoRestorePersistentSession,
                    globalFit,
                    entitlementUi,
                )
            }
            // Like the route sync above, SettingsSingleMountEffect returns a block that is run
            // with this effect's scope. It restarts whenever s0 or the detail route name changes
            // and works on buttonAnimate and placeholderSelected.
            LaunchedEffect(s0.value, detailRouteName.value) {
                SettingsSingleMountEffect(s0, buttonAnimate, placeholderSelected)(this)
            }
        }
        // The dialog is shown from the showUiScaleDialog field of the SettingsUi snapshot in sui,
        // in either layout.
        if (sui.value.showUiScaleDialog) {
            val selectedState = sui.value.pendingUiScale
            // An unconfirmed pending choice wins. Without one, the dialog starts from the current
            // uiScale passed through clampRound01.
            val scaleState = selectedState ?: clampRound01(uiScale)
            val accentState = sui.value.accentColor
            // Method references remembered per view model keep the same callback instances across
            // recompositions while the dialog is open.
            val previewScale = remember(settingsViewModel) { settingsViewModel::updatePendingUiScale }
            val dismissDialog = remember(settingsViewModel) { settingsViewModel::closeUiScaleDialog }
            // The reset action clears the override before closing, so no override remains once the
            // dialog is gone.
            val dialogClose = fun() { settingsViewModel.clearUiScaleOverride(); settingsViewModel.closeUiScaleDialog() }
            // The confirm action stores the chosen rounded value as the override and then closes.
            // Both actions close through closeUiScaleDialog.
            val uiState = fun(rounded: Float) { settingsViewModel.setUiScaleOverride(rounded); settingsViewModel.closeUiScaleDialog() }
            UiScalePickerDialog(accentState, uiScale, scaleState, previewScale, dismissDialog, dialogClose, uiState)
        }
    }
}


// Split layout: the settings list on the left half, the detail scaffold on the right half.
@Composable
internal fun settingsSplitShellBody(
    settingsModel: SettingsViewModel,
    split: Boolean,
    navController: NavHostController,
    scope: CoroutineScope,
    leaveCoordinator: TemperamentLeaveCoordinatorViewModel,
    desiredRoute: MutableState<String?>,
    routeSyncModel: SettingsRouteSyncViewModel,
    showLeaveWarning: MutableState<Boolean>,
    currentRoute: State<String?>,
    onBack: () -> Unit,
    onClose: () -> Unit,
    paneInset: Dp,
    detailRouteRequest: MutableState<Boolean>,
    detailRouteRequestToken: Long,
    presetsModel: SettingsPresetsViewModel,
    pendingRoute: MutableState<Boolean>,
    route: String?,
    detailInset: Dp,
    settingsStore: DataStore<Preferences>,
    subscriptionModel: MemberSubscriptionViewModel,
    memberDetailModel: MemberDetailViewModel,
    paneState: State<SettingsUi>,
    paneState1: MutableState<Boolean>,
    paneState2: MutableState<Int>,
    paneState3: MutableState<Int>,
    paneState4: MutableState<String?>,
) {
    // Each child is weighted 1f, so the two panes share the width equally. For an 840 dp wide Row
    // each pane gets 420 dp.
    Row(Modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // Callbacks are positional. Each item callback calls openRight with the same shared
            // state and a different SettingsDetailRoute, so only the route differs between items.
            // A new list item needs one more such lambda in the matching position.
            SettingsListPage(
                settingsModel,
                true,
                {
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.Notation)
                },
                {
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.Temperament)
                },
                {
                    // Leaving from the split list first clears the desired detail through
                    // leaveSettingsAndClearDesired, tagged with a log reason, and only then calls
                    // onBack. Swapping the two calls would run onBack while a desired detail is
                    // still set.
                    leaveSettingsAndClearDesired(
                        routeSyncModel, showLeaveWarning, currentRoute, desiredRoute, "onNavigateBack (split)",
                    )
                    onBack()
                },
                {
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.TunerStyle)
                },
                onClose,
                {
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.Logs)
                },
                {
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.About)
                },
                {
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.AboutLegal)
                },
                {
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.Login)
                },
                {
                    openRight(split, navController, scope, routeSyncModel, leaveCoordinator,
                        detailRouteRequest, detailRouteRequestToken, desiredRoute, SettingsDetailRoute.Presets)
                },
                {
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
                SettingsTopBar(navController, scope, leaveCoordinator, presetsModel)
            },
            containerColor = pageBg,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { innerPadding ->
            RightPaneContent(
                navController,
                settingsModel,
                routeSyncModel,
                pendingRoute,
                route,
                paneInset,
                detailInset,
                leaveCoordinator,
                settingsStore,
                subscriptionModel,
                memberDetailModel,
                presetsModel,
                paneState,
                currentRoute,
                paneState1,
                paneState2,
                paneState3,
                paneState4,
                innerPadding,
            )
        }
    }
}


/**
 * Top bar of the right-hand detail pane. It recomposes on every back-stack change of the pane's
 * controller and derives its title, back button and actions from the current route.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RowScope.SettingsTopBar(
    navController: NavHostController,
    scope: CoroutineScope,
    temperamentCoordinator: TemperamentLeaveCoordinatorViewModel,
    presetsViewModel: SettingsPresetsViewModel
) {
    val backStackEntry = navController.currentBackStackEntryAsState().value
    val currentRoute = backStackEntry?.destination?.route
    // 未知路由回退到 Placeholder
    val currentDetail = runCatching {
        // A null route (an empty stack) is looked up under the Placeholder name. Any route that is
        // not an enum name makes valueOf throw, and runCatching turns that into Placeholder as
        // well.
        SettingsDetailRoute.valueOf(currentRoute ?: SettingsDetailRoute.Placeholder.name)
    }.getOrDefault(SettingsDetailRoute.Placeholder)

    // Window insets are zeroed here, as in the pane's Scaffold, so the bar takes no system-bar
    // padding of its own.
    TopAppBar(
        windowInsets = WindowInsets(0, 0, 0, 0),
        title = { Text(routeTitle(currentDetail)) },
        navigationIcon = {
            // 仅在存在返回链的详情页显示返回键
            if (DETAIL_ROUTE_CHAINS.containsKey(currentDetail)) {
                // DETAIL_ROUTE_CHAINS has ten keys, all second-level pages such as AboutFaq or
                // ChangePassword. First-level pages such as About or Notation get no back button
                // here.
                PlainIconButton(
                    onClick = {
                        handleDetailAction(
                            currentDetail = currentDetail,
                            scope = scope,
                            navController = navController,
                            temperamentCoordinator = temperamentCoordinator
                        )
                    },
                    content = {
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
                // Only the avatar page shows the avatar menu, and only the presets page shows the
                // preset actions. Every other route gets an empty action slot.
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

/** Back from the temperament page: pops only once the page approves leaving (it asks about unsaved edits). */
private suspend fun TemperamentLeaveCoordinatorViewModel.leaveWithDrinkCheck(navController: NavHostController) {
    // When requestLeave returns false the stack is left as it is. The pop happens in the same
    // coroutine, after the suspended check returns.
    if (requestLeave(TemperamentLeaveCoordinatorViewModel.Intent.PopDetail)) navController.popBackStack()
}

/**
 * Back-button handler of the split top bar. Temperament needs the suspending leave check, so it
 * goes through a coroutine in scope; every other route pops at once.
 */
private fun handleDetailAction(
    currentDetail: SettingsDetailRoute,
    scope: CoroutineScope,
    navController: NavHostController,
    temperamentCoordinator: TemperamentLeaveCoordinatorViewModel
) {
    when (currentDetail) {
        SettingsDetailRoute.Temperament -> {
            scope.launch { temperamentCoordinator.leaveWithDrinkCheck(navController) }
        }
        else -> {
            // popBackStack on the pane's controller drops the top page. On a chain page such as
            // MemberAvatar this returns to MemberDetail when that page sits below it.
            navController.popBackStack()
        }
    }
}

/**
 * Reads every state it needs here, so changes to the accent colour, the desired route, the flags
 * or the counters recompose the pane. It then passes plain values on to RightDetailNavHost.
 */
@Composable
private fun RightPaneContent(
    navController: NavHostController,
    appViewModel: SettingsViewModel,
    routeSyncViewModel: SettingsRouteSyncViewModel,
    entrySlidePendingState: MutableState<Boolean>,
    currentDetailDestination: String?,
    cardWidthDp: Dp,
    cardPaddingDp: Dp,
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
    val accentColor = settingsUiState.value.accentColor
    val desiredDetailRouteName = desiredDetailRouteState.value
    val rightPaneLeaveListPeek = rightPaneLeaveListPeekState.value
    val rightPaneLeaveListCleanupTarget = rightPaneLeaveListCleanupTargetState.value
    val tunerPresetKeyCounter = tunerPresetKeyCounterState.value
    // Remembered per view model, so the lambda handed to the host keeps its identity across
    // recompositions. Detail pages call it to change the desired detail instead of navigating
    // themselves.
    val onDesiredChange = remember(routeSyncViewModel) {
        { routeName: String -> routeSyncViewModel.setDesiredDetail(routeName) }
    }
    // Becomes the host's onConsumeEntrySlide. After an entry slide is used, it marks
    // entrySlidePendingState as consumed and clears lastDestinationRouteState. Only
    // entrySlidePendingState is a key; the other state object is the one captured at first
    // composition.
    val onRightPopBack = remember(entrySlidePendingState) {
        {
            consumeEntrySlideOnce(
                entrySlidePendingState,
                lastDestinationRouteState,
                "RightHost"
            )
        }
    }
    // Positional mapping worth knowing: rightPaneLeaveListPeek fills readyToSync, the cleanup
    // target fills forceRootEpoch, tunerPresetKeyCounter fills entrySlideRequestId, and
    // currentDetailDestination fills entrySlideTargetName. The modifier pads for the Scaffold bar,
    // paints the page colour and clips to bounds, so sliding pages do not draw outside the right
    // pane.
    RightDetailNavHost(
        navController,
        appViewModel,
        accentColor,
        desiredDetailRouteName,
        onDesiredChange,
        rightPaneLeaveListPeek,
        rightPaneLeaveListCleanupTarget,
        tunerPresetKeyCounter,
        onRightPopBack,
        currentDetailDestination,
        cardWidthDp,
        cardPaddingDp,
        temperamentCoordinator,
        Modifier
            .fillMaxSize()
            .padding(padding)
            .background(pageBg)
            .clipToBounds(),
        appDataStore,
        membershipVm,
        avatarVm,
        presetsViewModel
    )
}

/**
 * Plain accessor; observeDestinationChanges reads the peek flag through it.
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
    // The first argument is the caller's showBottomBar, so in split mode nothing is registered and
    // an empty disposal is returned.
    if (isLandscape) return onDispose { }
    // Fires on each destination change of the single-pane controller. It reads both flags through
    // State, so it sees their values at the time of the change.
    val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
        if (!isIndicatorDrag.value || !isEdge.value) {
            return@OnDestinationChangedListener
        }
        // Arriving at a detail route makes it the desired detail. For example, navigating to Logs
        // calls setDesiredDetail("Logs").
        val route = detailRouteFromName(destination.route)
        if (route != null) {
            routeSyncViewModel.setDesiredDetail(route.name)
        } else if (destination.route == "list" && readSlideFlag(rightPaneLeaveListPeekState)) {
            routeSyncViewModel.clearDesired()
        }
    }
    // The listener is added here and removed in onDispose, so re-keying the caller's
    // DisposableEffect never leaves two listeners on the controller.
    navController.addOnDestinationChangedListener(listener)
    return onDispose { navController.removeOnDestinationChangedListener(listener) }
}

/**
 * System back in single-pane mode: navigate up inside the host, and leave settings only when there
 * is nothing left to go up to.
 */
private fun handleSystemBack(
    navController: NavHostController,
    exitToMain: () -> Unit,
    routeSyncViewModel: SettingsRouteSyncViewModel,
    entrySlidePendingState: MutableState<Boolean>,
    desiredDetailRouteState: State<String?>,
    lastDestinationRouteState: MutableState<String?>
) {
    // navigateUp returns false at the start destination "list", and that is the only case that
    // exits. From a detail page it goes back one level, for example from AboutFaq to About when
    // About is below it.
    if (!navController.navigateUp()) {
        // The desired detail is cleared before exitToMain runs, with a log reason that names this
        // path.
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

private fun readIntValue(flag: MutableState<Int>): Int = flag.value
private fun writeIntValue(flag: MutableState<Int>, value: Int) { flag.value = value }

/**
 * Single-pane counterpart of RightPaneContent. It reads the same states into plain values, so
 * their changes recompose the host, and it builds the same two callbacks.
 */
@Composable
private fun SinglePaneContent(
    navController: NavHostController,
    appViewModel: SettingsViewModel,
    cardWidthDp: Dp,
    cardPaddingDp: Dp,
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
    val onDesiredChange = remember(routeSyncViewModel) {
        { routeName: String -> routeSyncViewModel.setDesiredDetail(routeName) }
    }
    // Same consume-once callback as the right pane's, tagged "SingleHost" in the log.
    val onSinglePopBack = remember(entrySlidePendingState) {
        {
            consumeEntrySlideOnce(
                entrySlidePendingState,
                lastDestinationRouteState,
                "SingleHost"
            )
        }
    }
    // Positional mapping: rightPaneLeaveListPeek fills readyToSync, the cleanup target fills
    // forceRootEpoch, isLandscape fills animationsEnabled, tunerPresetKeyCounter fills
    // refreshEpoch, currentDetailDestination fills visibleRoute, and openAuthentication fills
    // onDismiss.
    SinglePaneNavHost(
        navController,
        appViewModel,
        accentColor,
        cardWidthDp,
        cardPaddingDp,
        exitToMain,
        desiredDetailRouteName,
        onDesiredChange,
        rightPaneLeaveListPeek,
        rightPaneLeaveListCleanupTarget,
        onSinglePopBack,
        isLandscape,
        tunerPresetKeyCounter,
        currentDetailDestination,
        temperamentCoordinator,
        Modifier.fillMaxSize(),
        appDataStore,
        membershipVm,
        avatarVm,
        presetsViewModel,
        openAuthentication
    )
}


/**
 * 设置页右侧详情导航宿主
 *
 * 功能说明：
 * - 通过 NavHost 显示左侧选中项对应的详情页，Placeholder 为起始占位页
 * - 将 desiredDetailRouteName 同步到右侧导航栈
 * - 进入 Login/MemberDetail 时提供一次性的入场滑动动画，并用占位遮罩避免空白
 */
@Composable
private fun RightDetailNavHost(
    controller: NavHostController,
    model: SettingsViewModel,
    backgroundColor: Color,
    desiredDetailRouteName: String?,
    onRouteChange: (String) -> Unit,
    readyToSync: Boolean,
    forceRootEpoch: Int,
    entrySlideRequestId: Int,
    onConsumeEntrySlide: () -> Unit,
    entrySlideTargetName: String? = null,
    padding: Dp,
    spacing: Dp,
    temperamentViewModel: TemperamentLeaveCoordinatorViewModel,
    modifier: Modifier = Modifier,
    store: DataStore<Preferences>,
    memberSubscriptionViewModel: MemberSubscriptionViewModel,
    memberDetailViewModel: MemberDetailViewModel,
    settingsPresetsViewModel: SettingsPresetsViewModel
) {
    // 入场滑动动画消费标志（防止重复消费）
    var entrySlideConsumed by rememberSaveable { mutableStateOf(false) }
    // Latched once per request id. For id 3 with target "Login", the value stays "Login" even if
    // the caller's name later turns null, until id 4 arrives and the block runs again.
    val entrySlideTarget = remember(entrySlideRequestId) { entrySlideTargetName }
    // 每次新的 entrySlideRequestId 到来时重置为未消费
    LaunchedEffect(entrySlideRequestId) { entrySlideConsumed = false }
    // 仅对登录/会员详情使用入场滑动动画
    val canEntrySlideThisRequest =
        (!entrySlideConsumed) && (entrySlideTarget == "Login" || entrySlideTarget == "MemberDetail")
    val entrySlideToLogin = canEntrySlideThisRequest && entrySlideTarget == "Login"
    val entrySlideToMemberDetail = canEntrySlideThisRequest && entrySlideTarget == "MemberDetail"

    // 一次性消费：当右侧当前路由到达入场目标（Login 或 MemberDetail）时，置 consumed=true。
    val currentEntry by controller.currentBackStackEntryAsState()
    val currentRoute = currentEntry?.destination?.route

    // Restarts when the request id, the current route or the eligibility changes, so it fires once
    // the stack actually reaches the latched target.
    LaunchedEffect(entrySlideRequestId, currentRoute, canEntrySlideThisRequest, entrySlideTarget) {
        val route = currentEntry?.destination?.route
        if (canEntrySlideThisRequest && route == entrySlideTarget) {
            // 等下一帧再消费，确保动画至少拿到一次 entry
            withFrameNanos { }
            // Marks the slide used locally, so the transitions below stop returning slides, and
            // then notifies the caller, whose callback latches its own flag and clears its
            // remembered target.
            entrySlideConsumed = true
            onConsumeEntrySlide()
        }
    }

    // 占位提示保底计时：进入 Login/MemberDetail 时，到达非占位页后延迟解除。
    val placeholderHintHoldRequestKey = entrySlideRequestId
    // Same rule as slide eligibility but ignoring consumption. A Login or MemberDetail request
    // holds the placeholder hint and the mask even after its slide was used.
    val shouldHoldPlaceholderHint = (entrySlideTarget != null && entrySlideTarget.isNotEmpty()) &&
            (entrySlideTarget == "Login" || entrySlideTarget == "MemberDetail")

    // Saved per request id, so each new id re-initialises it from shouldHoldPlaceholderHint.
    // Within one request it survives a configuration change.
    var hidePlaceholderHint by rememberSaveable(
        placeholderHintHoldRequestKey
    ) { mutableStateOf(shouldHoldPlaceholderHint) }
    // Clears the flag only while the pane still shows the Placeholder, after one frame plus 452
    // ms. Moving to any other route restarts the effect, which then returns early and leaves the
    // flag as it is.
    LaunchedEffect(
        placeholderHintHoldRequestKey,
        currentEntry?.destination?.route,
        shouldHoldPlaceholderHint
    ) {
        // 没有要进入的详情页时立即解除
        if (!shouldHoldPlaceholderHint) {
            hidePlaceholderHint = false
            return@LaunchedEffect
        }
        // Bails out while the stack or its route is not yet known. A later route change restarts
        // the effect.
        val cur = currentEntry ?: return@LaunchedEffect
        val curRoute = cur.destination?.route ?: return@LaunchedEffect
        if (curRoute != "Placeholder") return@LaunchedEffect

        withFrameNanos { }
        // At 60 Hz this clears the flag about 468 ms after the Placeholder is shown: one frame of
        // about 16 ms plus 452 ms.
        delay(452L)
        hidePlaceholderHint = false
    }

    // 占位页遮罩：仅当 entrySlideTarget 为 Login/MemberDetail 时初始为 true，每个请求重新初始化。
    val placeholderBlockInitialRequestKey = entrySlideRequestId
    // Starts true for Login and MemberDetail requests, so the Placeholder is painted over in the
    // page colour instead of showing its hint while the target slides in. Other requests start
    // unmasked.
    var maskPlaceholderForEntry by rememberSaveable(
        placeholderBlockInitialRequestKey
    ) { mutableStateOf(shouldHoldPlaceholderHint) }
    var placeholderHintHoldDone by rememberSaveable(placeholderBlockInitialRequestKey) {
        mutableStateOf(
            false
        )
    }
    // 保底：300ms 后仍停留在 Placeholder，则解除遮罩（避免空白）
    LaunchedEffect(placeholderBlockInitialRequestKey) {
        // Keyed only on the request id, so this fallback runs once per request. Reading
        // currentEntry after the delay gives the route at that moment.
        if (!shouldHoldPlaceholderHint) return@LaunchedEffect
        delay(300L)
        val currentPlaceholderRoute = currentEntry?.destination?.route
        // If the pane is still on the Placeholder 300 ms after the request, the navigation has not
        // happened yet. The mask is then lifted so the hint shows instead of an empty page.
        if (currentPlaceholderRoute == "Placeholder") {
            AppLog.w("SettingsNav") {
                "[entrySlide] still on Placeholder after 300ms, unmask to avoid blank. target=${entrySlideTarget ?: "<null>"} requestId=$entrySlideRequestId"
            }
            maskPlaceholderForEntry = false
        }
    }

    // 到达非占位页后解除遮罩；Login/MemberDetail 请求额外延迟 452ms。
    val entrySlideKey = entrySlideRequestId
    // Remembered per request: decides whether lifting the mask waits an extra 452 ms after
    // arrival.
    val holdMaskThisRequest = remember(entrySlideKey) {
        entrySlideTarget == "Login" || entrySlideTarget == "MemberDetail"
    }

    // Restarts on each route change and whenever the mask flag changes. It acts only while the
    // mask is up and the pane has left the Placeholder.
    LaunchedEffect(
        entrySlideKey,
        currentEntry?.destination?.route,
        maskPlaceholderForEntry
    ) {
        if (!maskPlaceholderForEntry) return@LaunchedEffect
        val cur = currentEntry ?: return@LaunchedEffect
        val curRoute = cur.destination?.route ?: return@LaunchedEffect

        // 仍在 Placeholder 时不处理
        if (curRoute == "Placeholder") return@LaunchedEffect

        // One frame lets the destination draw before the mask state changes. For a Login request
        // the mask then waits 452 ms, just past the 420 ms slide, so the Placeholder underneath
        // stays covered for the whole animation.
        withFrameNanos { }
        if (holdMaskThisRequest) {
            delay(452L)
        }
        maskPlaceholderForEntry = false
    }

    // 已消费的 forceRootEpoch，同一轮只消费一次
    var lastForcedRootEpoch by rememberSaveable { mutableStateOf(-1) }

    // Placeholder 作为起始占位页
    NavHost(
        navController = controller,
        startDestination = "Placeholder",
        modifier = modifier
    ) {
        // The four transitions slide only while this request may use the Login entry slide.
        // Otherwise each one returns null and the NavHost's own transition applies.
        composable(
            "Login",
            enterTransition = {
                if (entrySlideToLogin) {
                    // Towards Left means the page enters from the right edge over 420 ms. The pop
                    // variants slide towards Right, in the reverse direction.
                    slideIntoContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Left,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            },
            exitTransition = {
                if (entrySlideToLogin) {
                    slideOutOfContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Left,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            },
            popEnterTransition = {
                if (entrySlideToLogin) {
                    slideIntoContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Right,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            },
            popExitTransition = {
                if (entrySlideToLogin) {
                    slideOutOfContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Right,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            }
        ) {
            // ForgotPassword is pushed on top of Login, so back returns to Login.
            LoginPage(
                bottomSpacing = padding,
                onBack = { controller.navigate("Register") { launchSingleTop = true } },
                onForgotPassword = {
                    controller.navigate("ForgotPassword") { launchSingleTop = true }
                },
                onLoginSuccess = { onRouteChange("MemberDetail") },
            )
        }

        // Both success and the login link change the desired detail instead of navigating
        // directly. The sync effect at the end of this function reacts to the new desired name.
        composable("Register") {
            RegisterPage(
                padding = padding,
                onRegisterSuccess = { onRouteChange("MemberDetail") },
                onLoginClick = { onRouteChange("Login") }
            )
        }

        composable("ForgotPassword") {
            ForgotPasswordPage(
                extraBottom = padding
            )
        }

        // Same conditional slide as Login, driven by the MemberDetail flag instead.
        composable(
            "MemberDetail",
            enterTransition = {
                if (entrySlideToMemberDetail) {
                    slideIntoContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Left,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            },
            exitTransition = {
                if (entrySlideToMemberDetail) {
                    slideOutOfContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Left,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            },
            popEnterTransition = {
                if (entrySlideToMemberDetail) {
                    slideIntoContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Right,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            },
            popExitTransition = {
                if (entrySlideToMemberDetail) {
                    slideOutOfContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Right,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            }
        ) {
            // Avatar, delete-account and subscription first call refreshIfStale and then change
            // the desired detail. Device login pushes DeviceLogin directly without touching the
            // desired detail, and back pops this page.
            MemberDetailPage(
                prefsDataStore = store,
                bottomContentPadding = padding,
                onOpenAvatar = {
                    memberSubscriptionViewModel.refreshIfStale()
                    onRouteChange("MemberAvatar")
                },
                onOpenDeviceLogin = { controller.navigate("DeviceLogin") { launchSingleTop = true } },
                onOpenDeleteAccount = {
                    memberSubscriptionViewModel.refreshIfStale()
                    onRouteChange("DeleteAccount")
                },
                onOpenChangePassword = { onRouteChange("ChangePassword") },
                onOpenSubscription = {
                    memberSubscriptionViewModel.refreshIfStale()
                    onRouteChange("MemberSubscription")
                },
                onBackToSettings = { controller.popBackStack() },
                onRequireReLogin = { onRouteChange("Login") }
            )
        }

        composable("MemberAvatar") {
            MemberAvatarPage(
                extraBottom = padding
            )
        }

        // Back pops within the pane. The login link replaces the desired detail with Login.
        composable("MemberSubscription") {
            MemberSubscriptionPage(
                padding = padding,
                onBack = { controller.popBackStack() },
                onGoLogin = { onRouteChange("Login") },
                viewModel = memberSubscriptionViewModel
            )
        }

        composable("ChangePassword") {
            ChangePasswordPage(
                extraBottom = padding,
                onSuccessBack = { controller.popBackStack() }
            )
        }

        composable("DeviceLogin") {
            DeviceLoginPage(
                spacing = padding,
                onRequireReLogin = { onRouteChange("Login") }
            )
        }

        composable("DeleteAccount") {
            DeleteAccountPage(
                prefsDataStore = store,
                topPadding = padding,
                onSuccessBack = { controller.popBackStack() }
            )
        }

        composable("Placeholder") {
            // 占位页：两种含义互斥
            // 1) maskPlaceholderForEntry=true：用页面背景遮住占位内容，避免闪现提示；
            // 2) 否则：显示「选择左侧项目」提示；
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(pageBg),
                contentAlignment = Alignment.Center
            ) {
                if (!maskPlaceholderForEntry) {
                    Text(
                        text = "选择左侧项目以查看详情",
                        color = textSecondary
                    )
                }

                // 遮罩层：不依赖 hidePlaceholderHint。
                if (maskPlaceholderForEntry) {
                    // matchParentSize plus zIndex 999 makes the cover fill the Box and sit above
                    // the Box's other children.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .zIndex(999f)
                            .background(pageBg)
                    )
                }
            }
        }

        composable("Notation") {
            NotationSettingsPage(
                backgroundColor,
                padding
            )
        }

        composable("Temperament") {
            TemperamentSettingsPage(
                padding = padding,
                spacing = spacing,
                viewModel = temperamentViewModel
            )
        }

        composable("TunerStyle") {
            TunerStyleScreen(
                backgroundColor,
                padding
            )
        }

        // About items report a route string. A blank one returns the pane to the Placeholder; the
        // notation-adapt id reroutes to the global Notation page through the desired detail;
        // anything else is pushed on top of About.
        composable("About") {
            AboutPage(
                modifier = Modifier,
                viewModel = model,
                onOpenPage = { route ->
                    if (route.isBlank()) {
                        model.selectAboutItem(route)
                        // Syncing to the Placeholder pops every page above it, About included, so
                        // only the hint remains.
                        syncToDetailStack(controller, "Placeholder", "Placeholder")
                    } else if (route == "about_notation_adapt") {
                        // “音名适配”为全局设置页，使用右侧详情栈跳转
                        onRouteChange("Notation")
                    } else {
                        // The model is told first and then the route is pushed. launchSingleTop
                        // keeps a second tap on the same item from stacking a duplicate.
                        model.openAboutPage(route)
                        controller.navigate(route) { launchSingleTop = true }
                    }
                }
            )
        }

        composable("AboutFeature") {
            FeaturePage(aboutViewModel = model, padding = padding)
        }

        composable("AboutFaq") {
            FaqPage(aboutViewModel = model)
        }

        composable("AboutLegal") {
            LegalPage(aboutViewModel = model)
        }

        composable("AboutLibraries") {
            LibrariesPage(aboutViewModel = model)
        }

        // Each visit remembers a fresh SnackbarHostState and coroutine scope. The page's own top
        // bar is hidden here, since the pane's Scaffold already provides one.
        composable("Logs") {
            LogsPage(
                snackbarHostState = remember { SnackbarHostState() },
                snackbarScope = rememberCoroutineScope(),
                showTopBar = false
            )
        }

        composable("Presets") {
            SettingsPresetsPage(
                viewModel = settingsPresetsViewModel,
                backgroundColor = backgroundColor,
                padding = padding
            )
        }
    }

    // 当 detailRoute 被写入后，将最终跳转目标落到 NavController

    // 说明：用“请求+消费”模型，避免重复监听或遗漏。
    run {
        // Turns the desired route into navigation. It waits for readyToSync, then moves the stack
        // to the desired detail or back to the Placeholder, and restarts on each new desired name
        // or epoch.
        LaunchedEffect(readyToSync, desiredDetailRouteName, forceRootEpoch) {
            if (!readyToSync) return@LaunchedEffect

            // A force reset is an empty desired route together with an epoch not yet recorded.
            // Example: last recorded -1, epoch 2 and desired null give true; after the run 2 is
            // recorded, so the same epoch is not treated as a reset again.
            val requestForceReset =
                desiredDetailRouteName.isNullOrEmpty() && forceRootEpoch != lastForcedRootEpoch
            val desired =
                if (desiredDetailRouteName.isNullOrEmpty()) "Placeholder" else desiredDetailRouteName
            // Nothing navigates when the pane already shows the desired route; only the epoch
            // bookkeeping runs.
            val currentRoute = controller.currentDestination?.route

            // 进入 Login/MemberDetail：直接 navigate 让 NavHost 产生实际的“入场动画”；其它目标用 syncToDetailStack
            if (currentRoute != desired) {
                // The one-time slide is used only when the desired route is this request's latched
                // Login or MemberDetail target.
                val shouldUseEntrySlide =
                    canEntrySlideThisRequest && desired == entrySlideTarget
                if (shouldUseEntrySlide) {
                    // navigate is called here instead of syncToDetailStack so the NavHost runs the
                    // conditional enter transition. popUpTo the Placeholder, not inclusive, leaves
                    // exactly the Placeholder and the target on the stack.
                    controller.navigate(desired) {
                        popUpTo("Placeholder") { inclusive = false }
                        launchSingleTop = true
                        restoreState = false
                    }
                    // Consumed at once, so no later pass of any effect can slide again. The early
                    // return skips the epoch record, but this path never coincides with a reset: a
                    // reset needs an empty desired route, while this path needs a named one.
                    entrySlideConsumed = true
                    onConsumeEntrySlide()
                    return@LaunchedEffect
                }
                // Every other target, including the Placeholder itself, is reached without the
                // entry slide.
                syncToDetailStack(controller, desired, "Placeholder")
            }

            // 本请求为强制重置根时，记录已消费的 epoch
            if (requestForceReset) {
                lastForcedRootEpoch = forceRootEpoch
            }
        }
    }

}

/**
 * 根据条件进行导航
 */
private fun syncToDetailStack(
    controller: NavHostController,
    desired: String,
    placeholderBase: String
) {
    // An unknown route name finds no node, so the call returns and the stack is left unchanged.
    controller.graph.findNode(desired) ?: return

    // 行为：切到对应详情，只保留根占位

    // 目标即根占位时直接回到根占位
    if (desired == placeholderBase) {
        // Pops everything above the placeholder. launchSingleTop then keeps the existing
        // Placeholder instead of pushing a duplicate.
        controller.navigate(placeholderBase) {
            popUpTo(placeholderBase) {}
            launchSingleTop = true
            restoreState = false
        }
        return
    }

    // Example on the right pane: [Placeholder, About, AboutFaq] with desired Logs pops back to the
    // Placeholder and pushes Logs, giving [Placeholder, Logs]. restoreState = false starts the
    // page without any previously saved state.
    controller.navigate(desired) {
        popUpTo(placeholderBase) {}
        launchSingleTop = true
        restoreState = false
    }
}


// Settings split shell: accessors for the boolean pane flags and the composable routes
// of the right-hand detail navigation host.

private fun readPaneFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun writePaneFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPaneFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writePaneFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPaneFlagC(state: MutableState<Boolean>): Boolean = state.value

private fun writePaneFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPaneFlagD(state: MutableState<Boolean>): Boolean = state.value

private fun writePaneFlagD(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Wires LoginPage for the right pane. Register and forgot-password go through navigateDetail with
 * launchSingleTop; a successful login sets the desired detail to MemberDetail before navigating.
 */
@Composable private fun loginRoute(
                paneWidth: Dp,
                navController: NavHostController,
                onSetDesiredDetail: (String) -> Unit,
                animatedScope: AnimatedContentScope,
                backStackEntry: NavBackStackEntry) {
    val onRegister = remember(navController, onSetDesiredDetail) {
        {
            navController.navigateDetail(
                route = SettingsDetailRoute.Register,
                onSetDesiredDetail = onSetDesiredDetail,
            ) { launchSingleTop = true }
        }
    }
    val onForgotPw = remember(navController, onSetDesiredDetail) {
        {
            navController.navigateDetail(
                route = SettingsDetailRoute.ForgotPassword,
                onSetDesiredDetail = onSetDesiredDetail,
            ) { launchSingleTop = true }
        }
    }
    // The desired detail is written before navigate, and navigate updates the stack synchronously.
    // When the sync effect sees the new desired name, the pane already shows MemberDetail, so it
    // does not navigate again. popUpTo the Placeholder drops Login, leaving [Placeholder,
    // MemberDetail].
    val onLoginToDetail = remember(onSetDesiredDetail, navController) {
        {
            onSetDesiredDetail("MemberDetail")
            navController.navigate("MemberDetail") {
                popUpTo("Placeholder") { inclusive = false }
                launchSingleTop = true
                restoreState = false
            }
        }
    }
    LoginPage(paneWidth, onRegister, onForgotPw, onLoginToDetail)
}

@Composable private fun registerRoute(
                paneWidth: Dp,
                onSetDesiredDetail: (String) -> Unit,
                navController: NavHostController,
                animatedScope: AnimatedContentScope,
                backStackEntry: NavBackStackEntry) {
    // Same landing as a successful login: desired MemberDetail first, then MemberDetail directly
    // on top of the Placeholder.
    val onRegisterDone = remember(onSetDesiredDetail, navController) {
        {
            onSetDesiredDetail("MemberDetail")
            navController.navigate("MemberDetail") {
                popUpTo("Placeholder") { inclusive = false }
                launchSingleTop = true
                restoreState = false
            }
        }
    }
    RegisterPage(paneWidth, onRegistered = onRegisterDone)
}

/**
 * Builds every MemberDetail callback once per controller and setter. Back resets to a single
 * Placeholder, sub-pages use navigateDetail, re-login rebuilds [Placeholder, Login], and
 * subscription first asks the view model to refresh on its next entry.
 */
@Composable private fun memberDetailRoute(
                paneWidth: Dp,
                navController: NavHostController,
                onSetDesiredDetail: (String) -> Unit,
                store: DataStore<Preferences>,
                memberSubViewModel: MemberSubscriptionViewModel,
                animatedScope: AnimatedContentScope,
                backStackEntry: NavBackStackEntry) {
    val onMemberPlaceholder = remember(navController) {
        {
            // popUpTo the Placeholder inclusive removes it too, and the navigate pushes a new one,
            // so the stack ends as exactly one fresh Placeholder.
            navController.navigate("Placeholder") {
                popUpTo("Placeholder") { inclusive = true }
                launchSingleTop = true
            }
        }
    }
    val onMemberAvatar = remember(navController, onSetDesiredDetail) {
        {
            navController.navigateDetail(
                route = SettingsDetailRoute.MemberAvatar,
                onSetDesiredDetail = onSetDesiredDetail,
            ) { launchSingleTop = true }
        }
    }
    val onMemberPw = remember(navController, onSetDesiredDetail) {
        {
            navController.navigateDetail(
                route = SettingsDetailRoute.ChangePassword,
                onSetDesiredDetail = onSetDesiredDetail,
            ) { launchSingleTop = true }
        }
    }
    val onDeleteAcct = remember(navController, onSetDesiredDetail) {
        {
            navController.navigateDetail(
                route = SettingsDetailRoute.DeleteAccount,
                onSetDesiredDetail = onSetDesiredDetail,
            ) { launchSingleTop = true }
        }
    }
    val onDeviceLogin = remember(navController, onSetDesiredDetail) {
        {
            navController.navigateDetail(
                route = SettingsDetailRoute.DeviceLogin,
                onSetDesiredDetail = onSetDesiredDetail,
            ) { launchSingleTop = true }
        }
    }
    val onMemberRequiresLogin = remember(navController, onSetDesiredDetail) {
        {
            navController.navigateDetail(
                route = SettingsDetailRoute.Login,
                onSetDesiredDetail = onSetDesiredDetail,
            ) {
                popUpTo("Placeholder") { inclusive = false }
                launchSingleTop = true
                restoreState = false
            }
        }
    }
    val onMemberSubscription = remember(memberSubViewModel, navController, onSetDesiredDetail) {
        {
            memberSubViewModel.markRefreshOnNextEnter()
            navController.navigateDetail(
                route = SettingsDetailRoute.MemberSubscription,
                onSetDesiredDetail = onSetDesiredDetail,
            ) { launchSingleTop = true }
        }
    }
    MemberDetailPage(
        bottomContentPadding = paneWidth,
        onBackToSettings = onMemberPlaceholder,
        onOpenAvatar = onMemberAvatar,
        onOpenChangePassword = onMemberPw,
        onOpenDeleteAccount = onDeleteAcct,
        onOpenDeviceLogin = onDeviceLogin,
        prefsDataStore = store,
        onRequireReLogin = onMemberRequiresLogin,
        onOpenSubscription = onMemberSubscription,
    )
}

@Composable private fun memberSubscriptionRoute(
                paneWidth: Dp,
                navController: NavHostController,
                onSetDesiredDetail: (String) -> Unit,
                memberSubViewModel: MemberSubscriptionViewModel,
                animatedScope: AnimatedContentScope,
                backStackEntry: NavBackStackEntry) {
    // Login from the subscription page resets the stack to [Placeholder, Login] without restoring
    // any saved state.
    val onSubRequiresLogin = remember(navController, onSetDesiredDetail) {
        {
            navController.navigateDetail(
                route = SettingsDetailRoute.Login,
                onSetDesiredDetail = onSetDesiredDetail,
            ) {
                popUpTo("Placeholder") { inclusive = false }
                launchSingleTop = true
                restoreState = false
            }
        }
    }
    MemberSubscriptionPage(paneWidth = paneWidth, onLogin = onSubRequiresLogin, viewModel = memberSubViewModel)
}

@Composable private fun changePasswordRoute(
                paneWidth: Dp,
                navController: NavHostController,
                animatedScope: AnimatedContentScope,
                backStackEntry: NavBackStackEntry) {
    // The trailing Unit makes the lambda's type () -> Unit instead of the Boolean that
    // popBackStack returns.
    val onChPwBack = remember(navController) {
        {
            navController.popBackStack()
            Unit
        }
    }
    ChangePasswordPage(paneWidth, onSuccessBack = onChPwBack)
}

@Composable private fun deviceLoginRoute(
                paneWidth: Dp,
                navController: NavHostController,
                onSetDesiredDetail: (String) -> Unit,
                animatedScope: AnimatedContentScope,
                backStackEntry: NavBackStackEntry) {
    val onDeviceLoginRequiresLogin = remember(navController, onSetDesiredDetail) {
        {
            navController.navigateDetail(
                route = SettingsDetailRoute.Login,
                onSetDesiredDetail = onSetDesiredDetail,
            ) {
                popUpTo("Placeholder") { inclusive = false }
                launchSingleTop = true
                restoreState = false
            }
        }
    }
    DeviceLoginPage(paneWidth, onRequireReLogin = onDeviceLoginRequiresLogin)
}

@Composable private fun deleteAccountRoute(
                store: DataStore<Preferences>,
                paneWidth: Dp,
                navController: NavHostController,
                animatedScope: AnimatedContentScope,
                backStackEntry: NavBackStackEntry) {
    // After deleting the account the pane goes back to one fresh Placeholder, the same reset the
    // member page uses for its back action.
    val onDelAcctPlaceholder = remember(navController) {
        {
            navController.navigate("Placeholder") {
                popUpTo("Placeholder") { inclusive = true }
                launchSingleTop = true
            }
        }
    }
    DeleteAccountPage(store, paneWidth, onSuccessBack = onDelAcctPlaceholder)
}


@Composable
private fun SimpleAboutDetail(text: String) {
    Box(
        modifier = Modifier.fillMaxSize().background(pageBg),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = textSecondary)
    }
}


/**
 * Single-pane host: one NavHost starting at "list", with every detail page on top of it. The same
 * desired-route sync as in the right pane moves the stack, but those syncs land without animation
 * by way of a noAnim target. A spinner covers the list until a restored Login or MemberDetail
 * entry has slid in.
 */
@Composable
private fun SinglePaneNavHost(
    controller: NavHostController,
    settingsViewModel: SettingsViewModel,
    containerColor: Color,
    horizontalPadding: Dp,
    topPadding: Dp,
    onBack: () -> Unit,
    desiredDetailRouteName: String?,
    onNavigate: (String) -> Unit,
    readyToSync: Boolean,
    forceRootEpoch: Int,
    onConsumeEntrySlide: () -> Unit,
    animationsEnabled: Boolean,
    refreshEpoch: Int,
    visibleRoute: String? = null,
    temperamentLeaveCoordinatorViewModel: TemperamentLeaveCoordinatorViewModel,
    modifier: Modifier = Modifier,
    store: DataStore<Preferences>,
    memberSubscriptionViewModel: MemberSubscriptionViewModel,
    memberDetailViewModel: MemberDetailViewModel,
    settingsPresetsViewModel: SettingsPresetsViewModel,
    onDismiss: () -> Unit
) {
    // 🛠️ 核心参数和状态提取
    val noAnimationTargetRoute = remember { mutableStateOf<String?>(null) }
    // Transitions run only when animations are enabled and no silent sync is pending. While a
    // noAnim target is set, the graph is built with animations off.
    val effectiveInitialNavigate = animationsEnabled && readNoAnimTarget(noAnimationTargetRoute) == null
    // Latched per refresh epoch, like the right pane's request target.
    val seedRoute = remember(refreshEpoch) { visibleRoute }
    val consumeInitialEntrySlideInOnce = rememberSaveable { mutableStateOf(false) }
    // A new refresh epoch re-arms the one-time entry slide.
    LaunchedEffect(refreshEpoch) { setEntrySlideConsumed(consumeInitialEntrySlideInOnce, false) }
    // Only a latched Login or MemberDetail route counts as a restored entry that needs the list
    // masked.
    val isPersistedEntrySeeded = !seedRoute.isNullOrEmpty() && (seedRoute == "Login" || seedRoute == "MemberDetail")
    
    // Keyed on refreshEpoch, so each epoch starts masked only for a Login or MemberDetail seed.
    // This flag is the listState that ListPane draws its spinner overlay from.
    val maskListUntilEntryTransitionDone = rememberSaveable(refreshEpoch) {
        mutableStateOf(isPersistedEntrySeeded)
    }
    // Records that the stack has left the list at least once in this epoch, so a return to the
    // list can lift the mask at once.
    val maskListLogicalClearedAfterLeavingList = rememberSaveable(refreshEpoch) {
        mutableStateOf(false)
    }
    // Set once the very first plain mount on the list has been handled. It is not keyed, so it
    // stays set for the host's lifetime.
    val detailScreenEntryScrollAttachApplied = rememberSaveable { mutableStateOf(false) }

    val navBackStackEntry = controller.currentBackStackEntryAsState()
    val currentRoute = currentEntry(navBackStackEntry)?.destination?.route

    // 列表遮罩：停在 list 时保持；离开 list 后等一帧（需要动画时再等 entryMaskHoldMs）再撤除，
    // 之后若回到 list 则立即撤除。
    val entryMaskHoldMs = 452L
    // Example with seed MemberDetail: while on the list the mask stays. When MemberDetail becomes
    // current, the effect records leaving the list, waits a frame plus 452 ms when animations are
    // on, and then clears the mask. A route change during that wait restarts the effect and
    // cancels the pending clear.
    LaunchedEffect(
        currentRoute,
        readMaskListForEntry(maskListUntilEntryTransitionDone),
        effectiveInitialNavigate
    ) {
        if (!readMaskListForEntry(maskListUntilEntryTransitionDone)) return@LaunchedEffect
        val activeRoute = currentEntry(navBackStackEntry)?.destination?.route ?: return@LaunchedEffect
        if (activeRoute == "list") {
            if (readMaskLeftListOnce(maskListLogicalClearedAfterLeavingList)) {
                setMaskListForEntry(maskListUntilEntryTransitionDone, false)
            }
            return@LaunchedEffect
        }
        setMaskLeftListOnce(maskListLogicalClearedAfterLeavingList, true)
        withFrameNanos { }
        if (effectiveInitialNavigate) {
            delay(entryMaskHoldMs)
        }
        setMaskListForEntry(maskListUntilEntryTransitionDone, false)
    }

    // 🛠️ 注入子图（子路由）定义
    NavHost(
        navController = controller,
        startDestination = "list", // 默认从预缓存干净的 list 起，依靠静默同步拉起正确视图
        modifier = modifier
    ) {
        // Positional: effectiveInitialNavigate becomes the graph's animation switch, onBack and
        // onDismiss fill onClose and onOpenAccount, and the mask state is passed as listState for
        // ListPane's overlay.
        singlePaneNavGraph(
            controller,
            effectiveInitialNavigate,
            settingsViewModel,
            onNavigate,
            onBack,
            onDismiss,
            horizontalPadding,
            maskListUntilEntryTransitionDone,
            store,
            memberSubscriptionViewModel,
            containerColor,
            topPadding,
            temperamentLeaveCoordinatorViewModel,
            settingsPresetsViewModel
        )
    }

    // Last forceRootEpoch already handled; -1 means none yet.
    val consumedRestoreForceEpoch = rememberSaveable { mutableStateOf(-1) }

    // 首次进入的目标页落地后，等一帧再标记入场滑入已消费
    LaunchedEffect(refreshEpoch, currentRoute) {
        // Marks the slide consumed once the seeded Login or MemberDetail page has been current for
        // a frame, so later returns to it do not count as the first entry.
        val activeRoute = currentEntry(navBackStackEntry)?.destination?.route
        if (!readEntrySlideConsumed(consumeInitialEntrySlideInOnce) &&
            !seedRoute.isNullOrEmpty() &&
            activeRoute == seedRoute &&
            (activeRoute == "Login" || activeRoute == "MemberDetail")
        ) {
            withFrameNanos { }
            setEntrySlideConsumed(consumeInitialEntrySlideInOnce, true)
        }
    }

    // ── 第一阶段：立即静默同步路由到正确详情基座，防主动返回"空白" ──
    // 仅在 readyToSync 开启时，根据传入的 desiredDetailRouteName 同步路径；forceRootEpoch 变化且无目标时回到 list。
    LaunchedEffect(readyToSync, desiredDetailRouteName, forceRootEpoch) {
        if (!readyToSync) return@LaunchedEffect

        // A new epoch with no desired route asks for a return to the list. It is recorded below,
        // so each epoch is honoured only once.
        val forceEntryFramedRestoreSeedThisEpoch =
            forceRootEpoch != readConsumedForceEpoch(consumedRestoreForceEpoch) &&
                desiredDetailRouteName.isNullOrEmpty()

        val destinationRoute =
            if (desiredDetailRouteName.isNullOrEmpty()) "list" else desiredDetailRouteName!!

        val effectiveCurrentRoute = controller.currentDestination?.route
        // 首次挂载且目标就是 list（普通首启）时不做导航，只记下已挂载。
        if (!readInitialAttachDone(detailScreenEntryScrollAttachApplied) &&
            destinationRoute == "list" &&
            desiredDetailRouteName.isNullOrEmpty() &&
            !forceEntryFramedRestoreSeedThisEpoch
        ) {
            // Only the first mount takes this shortcut. Afterwards, list targets go through the
            // general path below.
            setInitialAttachDone(detailScreenEntryScrollAttachApplied, true)
            if (forceEntryFramedRestoreSeedThisEpoch) {
                setConsumedForceEpoch(consumedRestoreForceEpoch, forceRootEpoch)
            }
            return@LaunchedEffect
        }
        if (effectiveCurrentRoute != destinationRoute) {
            // The animated push is reserved for the first arrival at the seeded Login or
            // MemberDetail page in this epoch; every later sync is silent.
            val shouldPushOnlyOnceAfterFreshStart =
                !readEntrySlideConsumed(consumeInitialEntrySlideInOnce) &&
                    !seedRoute.isNullOrEmpty() &&
                    destinationRoute == seedRoute &&
                    (destinationRoute == "Login" || destinationRoute == "MemberDetail")

            if (shouldPushOnlyOnceAfterFreshStart) {
                // 首次进入的目标页：带动画推入一次
                setNoAnimTarget(noAnimationTargetRoute, null)
                // Leaves [list, target] and runs the graph's slide transitions, then marks the
                // slide consumed in both this host and the caller.
                controller.navigate(destinationRoute) {
                    popUpTo("list") { inclusive = false }
                    launchSingleTop = true
                    restoreState = false
                }
                setEntrySlideConsumed(consumeInitialEntrySlideInOnce, true)
                onConsumeEntrySlide()
                return@LaunchedEffect
            }

            // 其他目标：无动画同步到详情栈，落地后由下方 LaunchedEffect 清除 noAnim 标记
            setNoAnimTarget(noAnimationTargetRoute, destinationRoute)
            // Example: the desired route becomes null with a new epoch while Notation is shown.
            // The destination is then list, so noAnim is set to "list" and syncToDetailStack pops
            // back to the list without a slide. The effect further down clears noAnim once the
            // list has drawn a frame.
            syncToDetailStack(controller, destinationRoute, "list")
        }
        // 记录已消费的 epoch，避免重复强制回到根
        if (forceEntryFramedRestoreSeedThisEpoch) {
            // Recorded after the navigation, and also when the stack already showed the
            // destination.
            setConsumedForceEpoch(consumedRestoreForceEpoch, forceRootEpoch)
        }
    }

    // 目标页落地并渲染一帧后清除 noAnim 标记
    val destRoute = currentRoute
    val currentNoAnimRt = readNoAnimTarget(noAnimationTargetRoute)
    // Restarts when the route or the noAnim target changes. Only an arrival at the noAnim target
    // clears it, which turns transitions back on.
    LaunchedEffect(destRoute, currentNoAnimRt) {
        val activeRoute = currentEntry(navBackStackEntry)?.destination?.route
        if (readNoAnimTarget(noAnimationTargetRoute) != null &&
            activeRoute == readNoAnimTarget(noAnimationTargetRoute)) {

            withFrameNanos { }                          // 等待子页内容已写入、正在渲染的帧
            setNoAnimTarget(noAnimationTargetRoute, null)
        }
    }
}

private fun currentEntry(state: State<NavBackStackEntry?>): NavBackStackEntry? = state.value

private fun setNoAnimTarget(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readConsumedForceEpoch(state: MutableState<Int>): Int = state.value

private fun setConsumedForceEpoch(state: MutableState<Int>, value: Int) {
    state.value = value
}

/** Marks the entry slide as used and drops the latched entry target, so it is not replayed. */
private fun consumeEntrySlideOnce(entrySlideConsumed: MutableState<Boolean>, latchedEntryTarget: MutableState<String?>, host: String) {
    // Idempotent: the first call logs and latches, and later calls return here before touching the
    // latched target.
    if (entrySlideConsumed.value) return
    AppLog.d("SettingsNav") { "[$host] entry slide consumed: ${latchedEntryTarget.value}" }
    entrySlideConsumed.value = true
    latchedEntryTarget.value = null
}

private fun readNoAnimTarget(state: MutableState<String?>): String? {
    return state.value
}

private fun readEntrySlideConsumed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEntrySlideConsumed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setMaskListForEntry(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMaskListForEntry(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readMaskLeftListOnce(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMaskLeftListOnce(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInitialAttachDone(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setInitialAttachDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}


// Graph of the single-pane settings host: the list plus one destination per detail page
private fun NavGraphBuilder.singlePaneNavGraph(
    controller: NavHostController,
    animated: Boolean,
    model: SettingsViewModel,
    onOpenDetail: (String) -> Unit,
    onClose: () -> Unit,
    onOpenAccount: () -> Unit,
    bottomPadding: Dp,
    listState: MutableState<Boolean>,
    dataStore: DataStore<Preferences>,
    subscriptionModel: MemberSubscriptionViewModel,
    pageBackground: Color,
    topInset: Dp,
    temperamentCoordinator: TemperamentLeaveCoordinatorViewModel,
    presetsModel: SettingsPresetsViewModel
) {
    // The list enters from the left, and leaves towards the left when a detail is pushed over it.
    // Popping back to it slides it in from the left again. All four transitions are off when
    // animated is false.
    composable(
        "list",
        enterTransition = {
            if (animated) {
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(420))
            } else {
                null
            }
        },
        exitTransition = {
            if (animated) {
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(420))
            } else {
                null
            }
        },
        popEnterTransition = {
            if (animated) {
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(420))
            } else {
                null
            }
        },
        popExitTransition = {
            if (animated) {
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(420))
            } else {
                null
            }
        }
    ) {
        // ListPane receives the close and account callbacks, the mask state for its spinner
        // overlay, and this destination's AnimatedContentScope and back-stack entry.
        ListPane(model, onOpenDetail, controller, onClose, onOpenAccount, bottomPadding, listState, this, it)
    }
    // Opens a detail page from another detail page, recording it as the desired detail first.
    val open: (SettingsDetailRoute) -> Unit = { controller.navigateDetail(it, onOpenDetail) { launchSingleTop = true } }
    // Login's register, forgot-password and success callbacks all go through open, the same
    // navigateDetail call with launchSingleTop.
    detailPage(controller, SettingsDetailRoute.Login, animated) {
        LoginPage(bottomPadding, { open(SettingsDetailRoute.Register) }, { open(SettingsDetailRoute.ForgotPassword) }, { open(SettingsDetailRoute.MemberDetail) })
    }
    detailPage(controller, SettingsDetailRoute.Register, animated) {
        // The second callback pops Register off the stack.
        RegisterPage(bottomPadding, { open(SettingsDetailRoute.MemberDetail) }, { controller.popBackStack() })
    }
    detailPage(controller, SettingsDetailRoute.ForgotPassword, animated) {
        ForgotPasswordPage(bottomPadding)
    }
    detailPage(controller, SettingsDetailRoute.ChangePassword, animated) {
        ChangePasswordPage(bottomPadding, onSuccessBack = { controller.popBackStack() })
    }
    detailPage(controller, SettingsDetailRoute.DeviceLogin, animated) {
        DeviceLoginPage(bottomPadding, onRequireReLogin = { open(SettingsDetailRoute.Login) })
    }
    detailPage(controller, SettingsDetailRoute.DeleteAccount, animated) {
        // popBackStack("list", false) removes everything above the list in one step; for example
        // [list, MemberDetail, DeleteAccount] becomes [list].
        DeleteAccountPage(dataStore, bottomPadding, onSuccessBack = { controller.popBackStack("list", false) })
    }
    // The avatar page alone shows the avatar menu in its header.
    detailPage(controller, SettingsDetailRoute.MemberAvatar, animated, showOverflowMenu = true) {
        MemberAvatarPage(extraBottom = bottomPadding)
    }
    detailPage(controller, SettingsDetailRoute.MemberSubscription, animated) {
        // Positional: the page itself gets the controller and the desired-detail callback.
        MemberSubscriptionPage(bottomPadding, controller, onOpenDetail, subscriptionModel)
    }
    // MemberDetail is declared by hand rather than through detailPage so its back action can go
    // straight to the list. Its transitions match detailPage's.
    composable(
        "MemberDetail",
        enterTransition = {
            if (animated) {
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(420))
            } else {
                null
            }
        },
        exitTransition = {
            if (animated) {
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(420))
            } else {
                null
            }
        },
        popEnterTransition = {
            if (animated) {
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(420))
            } else {
                null
            }
        },
        popExitTransition = {
            if (animated) {
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(420))
            } else {
                null
            }
        }
    ) {
        val title = routeTitle(SettingsDetailRoute.MemberDetail)
        // Back goes straight to the list, keeping a single list entry on top
        val onBack = remember(controller) {
            {
                // Example: [list, Login, MemberDetail] pops down to list, and launchSingleTop then
                // reuses that list entry instead of pushing another one.
                controller.navigate("list") {
                    popUpTo("list") { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
        SinglePaneDetailScaffold(title, onBack, 0.dp) {
            MemberDetailPage(
                bottomContentPadding = bottomPadding, onBackToSettings = onBack,
                onOpenAvatar = { open(SettingsDetailRoute.MemberAvatar) },
                onOpenChangePassword = { open(SettingsDetailRoute.ChangePassword) },
                onOpenDeleteAccount = { open(SettingsDetailRoute.DeleteAccount) },
                onOpenDeviceLogin = { open(SettingsDetailRoute.DeviceLogin) },
                prefsDataStore = dataStore, onRequireReLogin = { open(SettingsDetailRoute.Login) },
                onOpenSubscription = { subscriptionModel.markRefreshOnNextEnter(); open(SettingsDetailRoute.MemberSubscription) },
            )
        }
    }
    detailPage(controller, SettingsDetailRoute.Notation, animated) {
        NotationSettingsPage(pageBackground, bottomPadding)
    }
    // Temperament is also declared by hand, because its back button goes through the back
    // dispatcher instead of navigateUp.
    composable(
        "Temperament",
        enterTransition = {
            if (animated) {
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(420))
            } else {
                null
            }
        },
        exitTransition = {
            if (animated) {
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(420))
            } else {
                null
            }
        },
        popEnterTransition = {
            if (animated) {
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(420))
            } else {
                null
            }
        },
        popExitTransition = {
            if (animated) {
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(420))
            } else {
                null
            }
        }
    ) {
        // Null when no dispatcher owner is provided; in that case the back button does nothing.
        val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
        val title = routeTitle(SettingsDetailRoute.Temperament)
        // Back is routed through the system dispatcher so the page can intercept leaving
        val onBack = remember(dispatcher) {
            { dispatcher?.onBackPressed(); Unit }
        }
        SinglePaneDetailScaffold(title, onBack, 0.dp) {
            TemperamentSettingsPage(
                bottomPadding = bottomPadding,
                topInset = topInset,
                leaveCoordinator = temperamentCoordinator
            )
        }
    }
    detailPage(controller, SettingsDetailRoute.TunerStyle, animated) {
        TunerStyleScreen(pageBackground, bottomPadding)
    }
    detailPage(controller, SettingsDetailRoute.About, animated) {
        AboutPage(Modifier.padding(bottom = bottomPadding), model) { route ->
            // “音名适配” opens the global Notation page, as in the split pane.
            if (route == "about_notation_adapt") open(SettingsDetailRoute.Notation)
            else {
                onOpenDetail(route)
                controller.navigate(route) { launchSingleTop = true }
            }
        }
    }
    // Presets passes its own actions, which replace detailPage's default avatar-menu actions.
    detailPage(
        controller,
        SettingsDetailRoute.Presets,
        animated,
        actions = { PresetsTopBarActions(presetsModel) }
    ) {
        SettingsPresetsPage(presetsModel, pageBackground, bottomPadding)
    }
    // LogsPage is called with its default arguments here, whereas the split pane passes its own
    // snackbar state and hides the page's top bar.
    detailPage(controller, SettingsDetailRoute.Logs, animated) {
        LogsPage()
    }
    detailPage(controller, SettingsDetailRoute.AboutFeature, animated) {
        FeaturePage(model)
    }
    detailPage(controller, SettingsDetailRoute.AboutFaq, animated) {
        FaqPage(model)
    }
    detailPage(controller, SettingsDetailRoute.AboutLegal, animated) {
        LegalPage(model)
    }
    detailPage(controller, SettingsDetailRoute.AboutLibraries, animated) {
        LibrariesPage(model)
    }
}


/**
 * Root page of the single-pane host. Each item first records itself as the desired detail and then
 * navigates with launchSingleTop. By the time the sync effect reacts to the new desired name, the
 * stack already shows that page, so it does not navigate again.
 */
@Composable
private fun ListPane(
    model: SettingsViewModel,
    onSetDesiredDetail: (String) -> Unit,
    controller: NavHostController,
    onBackRequested: () -> Unit,
    onCloseRequested: () -> Unit,
    pageContentWidth: Dp,
    progressVisibleState: MutableState<Boolean>,
    animatedVisibilityScope: AnimatedContentScope,
    listBackStackEntry: NavBackStackEntry,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // onNavigateToGroups is wired to onBackRequested and onOpenUiScaleDialog to
        // onCloseRequested, exactly as the caller passes them. The tab bar and the back button are
        // both off here.
        SettingsListPage(
            model = model,
            showTabBar = false,
            onNavigateToNotation = {
                onSetDesiredDetail("Notation")
                controller.navigate("Notation") { launchSingleTop = true }
            },
            onNavigateToTemperament = {
                onSetDesiredDetail("Temperament")
                controller.navigate("Temperament") { launchSingleTop = true }
            },
            onNavigateToGroups = onBackRequested,
            onNavigateToTunerStyle = {
                onSetDesiredDetail("TunerStyle")
                controller.navigate("TunerStyle") { launchSingleTop = true }
            },
            onOpenUiScaleDialog = onCloseRequested,
            onNavigateToLogs = {
                onSetDesiredDetail("Logs")
                controller.navigate("Logs") { launchSingleTop = true }
            },
            onNavigateToAbout = {
                onSetDesiredDetail("About")
                controller.navigate("About") { launchSingleTop = true }
            },
            onNavigateToAboutLegal = {
                onSetDesiredDetail("AboutLegal")
                controller.navigate("AboutLegal") { launchSingleTop = true }
            },
            onNavigateToLogin = {
                onSetDesiredDetail("Login")
                controller.navigate("Login") { launchSingleTop = true }
            },
            onNavigateToPresets = {
                onSetDesiredDetail("Presets")
                controller.navigate("Presets") { launchSingleTop = true }
            },
            onNavigateToMemberDetail = {
                onSetDesiredDetail("MemberDetail")
                controller.navigate("MemberDetail") { launchSingleTop = true }
            },
            showMemberLogoutButton = true,
            showBackButton = false,
            pageContentWidth = pageContentWidth,
        )
        // While the entry mask is up, a spinner on the page colour covers the whole list at zIndex
        // 999, so the list stays hidden until the restored detail has slid in.
        if (progressVisibleState.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(999f)
                    .background(PageBg),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(strokeWidth = 5.dp)
            }
        }
    }
}

/**
 * Single-pane Login wiring. Register and forgot-password are pushed directly. Success records
 * MemberDetail as desired and then navigates with popUpTo "list", so Login is dropped: [list,
 * Login] becomes [list, MemberDetail].
 */
@Composable
private fun LoginPane(
    pageContentWidth: Dp,
    controller: NavHostController,
    onSetDesiredDetail: (String) -> Unit,
) {
    LoginPage(
        bottomSpacing = pageContentWidth,
        onBack = {
            controller.navigate("Register") { launchSingleTop = true }
        },
        onForgotPassword = {
            controller.navigate("ForgotPassword") { launchSingleTop = true }
        },
        onLoginSuccess = {
            onSetDesiredDetail("MemberDetail")
            controller.navigate("MemberDetail") {
                popUpTo("list") { inclusive = false }
                launchSingleTop = true
            }
        },
    )
}

/**
 * Registration lands the same way as login: [list, Register] becomes [list, MemberDetail].
 */
@Composable
private fun RegisterPane(
    pageContentWidth: Dp,
    onSetDesiredDetail: (String) -> Unit,
    controller: NavHostController,
) {
    RegisterPage(
        padding = pageContentWidth,
        onRegistered = {
            onSetDesiredDetail("MemberDetail")
            controller.navigate("MemberDetail") {
                popUpTo("list") { inclusive = false }
                launchSingleTop = true
            }
        },
    )
}

@Composable
private fun ChangePasswordPane(
    pageContentWidth: Dp,
    controller: NavHostController,
) {
    ChangePasswordPage(
        extraBottom = pageContentWidth,
        onSuccessBack = { controller.popBackStack() },
    )
}

@Composable
private fun DeviceLoginPane(
    pageContentWidth: Dp,
    controller: NavHostController,
    onSetDesiredDetail: (String) -> Unit,
) {
    // Re-login resets to [list, Login] without restoring any saved Login state.
    DeviceLoginPage(
        spacing = pageContentWidth,
        onRequireReLogin = {
            controller.navigateDetail(SettingsDetailRoute.Login, onSetDesiredDetail) {
                popUpTo("list") { inclusive = false }
                launchSingleTop = true
                restoreState = false
            }
        },
    )
}


/**
 * After deletion the stack returns to the existing list entry, which launchSingleTop reuses.
 */
@Composable
private fun DeleteAccountDetail(
    store: DataStore<Preferences>,
    adaptiveHorizontalPaddingDp: Dp,
    controller: NavHostController,
) {
    val navigateBackToList =
        remember(controller) {
            {
                controller.navigate("list") {
                    popUpTo("list") { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
    DeleteAccountPage(
        store,
        adaptiveHorizontalPaddingDp,
        onSuccessBack = navigateBackToList,
    )
}

@Composable
private fun MemberSubscriptionDetail(
    adaptiveHorizontalPaddingDp: Dp,
    controller: NavHostController,
    setDesiredDetailRoute: (String?) -> Unit,
    memberSubscriptionViewModel: MemberSubscriptionViewModel,
) {
    // The page's navigateBack is a login redirect here: it resets to [list, Login] through
    // navigateDetail.
    val navigateBackToLogin =
        remember(controller, setDesiredDetailRoute) {
            {
                controller.navigateDetail(SettingsDetailRoute.Login, setDesiredDetailRoute) {
                    popUpTo("list") { inclusive = false }
                    launchSingleTop = true
                    restoreState = false
                }
            }
        }
    MemberSubscriptionPage(
        adaptiveHorizontalPaddingDp = adaptiveHorizontalPaddingDp,
        navigateBack = navigateBackToLogin,
        viewModel = memberSubscriptionViewModel,
    )
}

/**
 * Every member sub-page records itself as desired before navigating, the same order ListPane uses.
 * Back returns to the list, re-login resets to [list, Login], and subscription is first flagged to
 * refresh on its next entry.
 */
@Composable
private fun MemberDetail(
    adaptiveHorizontalPaddingDp: Dp,
    controller: NavHostController,
    setDesiredDetailRoute: (String?) -> Unit,
    store: DataStore<Preferences>,
    memberSubscriptionViewModel: MemberSubscriptionViewModel,
) {
    val navigateBackToList =
        remember(controller) {
            {
                controller.navigate("list") {
                    popUpTo("list") { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
    val navigateToAvatar =
        remember(setDesiredDetailRoute, controller) {
            {
                setDesiredDetailRoute("MemberAvatar")
                controller.navigate("MemberAvatar") {
                    launchSingleTop = true
                }
            }
        }
    val navigateToChangePassword =
        remember(setDesiredDetailRoute, controller) {
            {
                setDesiredDetailRoute("ChangePassword")
                controller.navigate("ChangePassword") {
                    launchSingleTop = true
                }
            }
        }
    val navigateToDeleteAccount =
        remember(setDesiredDetailRoute, controller) {
            {
                setDesiredDetailRoute("DeleteAccount")
                controller.navigate("DeleteAccount") {
                    launchSingleTop = true
                }
            }
        }
    val navigateToDeviceLogin =
        remember(setDesiredDetailRoute, controller) {
            {
                setDesiredDetailRoute("DeviceLogin")
                controller.navigate("DeviceLogin") {
                    launchSingleTop = true
                }
            }
        }
    val openLoginFromWatchRecord =
        remember(controller, setDesiredDetailRoute) {
            {
                controller.navigateDetail(SettingsDetailRoute.Login, setDesiredDetailRoute) {
                    popUpTo("list") { inclusive = false }
                    launchSingleTop = true
                    restoreState = false
                }
            }
        }
    val navigateToSubscription =
        remember(memberSubscriptionViewModel, setDesiredDetailRoute, controller) {
            {
                memberSubscriptionViewModel.markRefreshOnNextEnter()
                setDesiredDetailRoute("MemberSubscription")
                controller.navigate("MemberSubscription") {
                    launchSingleTop = true
                }
            }
        }
    MemberDetailPage(
        bottomContentPadding = adaptiveHorizontalPaddingDp,
        onBackToSettings = navigateBackToList,
        onOpenAvatar = navigateToAvatar,
        onOpenChangePassword = navigateToChangePassword,
        onOpenDeleteAccount = navigateToDeleteAccount,
        onOpenDeviceLogin = navigateToDeviceLogin,
        prefsDataStore = store,
        onRequireReLogin = openLoginFromWatchRecord,
        onOpenSubscription = navigateToSubscription,
    )
}

/**
 * Each About sub-page opens through navigateDetail with launchSingleTop; back uses navigateUp.
 */
@Composable
private fun AboutListDetail(
    viewModel: SettingsViewModel,
    controller: NavHostController,
    setDesiredDetailRoute: (String?) -> Unit,
    adaptiveHorizontalPaddingDp: Dp,
) {
    val openFeature =
        remember(controller, setDesiredDetailRoute) {
            {
                controller.navigateDetail(SettingsDetailRoute.AboutFeature, setDesiredDetailRoute) {
                    launchSingleTop = true
                }
            }
        }
    val openFaq =
        remember(controller, setDesiredDetailRoute) {
            {
                controller.navigateDetail(SettingsDetailRoute.AboutFaq, setDesiredDetailRoute) {
                    launchSingleTop = true
                }
            }
        }
    val openLegal =
        remember(controller, setDesiredDetailRoute) {
            {
                controller.navigateDetail(SettingsDetailRoute.AboutLegal, setDesiredDetailRoute) {
                    launchSingleTop = true
                }
            }
        }
    val openLibraries =
        remember(controller, setDesiredDetailRoute) {
            {
                controller.navigateDetail(SettingsDetailRoute.AboutLibraries, setDesiredDetailRoute) {
                    launchSingleTop = true
                }
            }
        }
    val navigateBackFromAbout: () -> Unit = remember(controller) { { controller.navigateUp() } }
    val openTemporaryLoginAd = remember { {} }
    val openBannerAd = remember { {} }
    val openHybridPlayerAd = remember { {} }
    AboutListPage(
        viewModel = viewModel,
        isDarkTheme = false,
        openFeatureIntroduction = openFeature,
        openFaq = openFaq,
        openLegal = openLegal,
        openLibraries = openLibraries,
        navigateBack = navigateBackFromAbout,
        openTemporaryLoginAd = openTemporaryLoginAd,
        openBannerAd = openBannerAd,
        openHybridPlayerAd = openHybridPlayerAd,
        temporaryLoginAdUnlockEnabled = false,
        temporaryLoginWebGateEnabled = false,
        adaptiveHorizontalPaddingDp = adaptiveHorizontalPaddingDp,
    )
}

private fun listSelectionValue(listSelection: MutableState<Int>) = listSelection.value

private fun setListSelection(listSelection: MutableState<Int>, it: Int) {
    listSelection.value = it
}

// Registers a detail route; transitions slide horizontally only when animateTransitions is set.
private fun NavGraphBuilder.detailPage(
    nav: NavHostController,
    route: SettingsDetailRoute,
    animateTransitions: Boolean,
    showOverflowMenu: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {
        if (showOverflowMenu) {
            // The default actions show the avatar menu only when showOverflowMenu is set. Passing
            // actions replaces this default entirely.
            AvatarOverflowMenu()
        }
    },
    content: @Composable () -> Unit,
) {
    // The enum name is the route string, so SettingsDetailRoute.Login registers "Login". Plain
    // string routes used with navigate elsewhere must match these names.
    composable(
        route = route.name,
        enterTransition = {
            if (animateTransitions) {
                // Pushes slide in from the right and out to the left over 420 ms, and pops reverse
                // the direction. With animateTransitions false each lambda returns null and the
                // NavHost's own transition applies.
                slideIntoContainer(
                    towards = AnimatedContentTransitionScope.SlideDirection.Left,
                    animationSpec = tween(durationMillis = 420),
                )
            } else {
                null
            }
        },
        exitTransition = {
            if (animateTransitions) {
                slideOutOfContainer(
                    towards = AnimatedContentTransitionScope.SlideDirection.Left,
                    animationSpec = tween(durationMillis = 420),
                )
            } else {
                null
            }
        },
        popEnterTransition = {
            if (animateTransitions) {
                slideIntoContainer(
                    towards = AnimatedContentTransitionScope.SlideDirection.Right,
                    animationSpec = tween(durationMillis = 420),
                )
            } else {
                null
            }
        },
        popExitTransition = {
            if (animateTransitions) {
                slideOutOfContainer(
                    towards = AnimatedContentTransitionScope.SlideDirection.Right,
                    animationSpec = tween(durationMillis = 420),
                )
            } else {
                null
            }
        },
    ) {
        DetailPageContent(route, nav, showOverflowMenu, actions, content)
    }
}


/** A detail destination's page: the single-pane scaffold titled after [route], back navigates up. */
@Composable
private fun DetailPageContent(
    route: SettingsDetailRoute,
    nav: NavHostController,
    showOverflowMenu: Boolean,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable () -> Unit,
) {
    // The title comes from routeTitle, topPadding is 0.dp, the avatar slot follows
    // showOverflowMenu, and back calls navigateUp on the same controller.
    SinglePaneDetailScaffold(routeTitle(route), { nav.navigateUp() }, 0.dp, showAvatar = showOverflowMenu, actions = actions, content = content)
}

/**
 * Registers a detail page destination that shows [content] in a single-pane
 * scaffold titled after [route], with a back button that navigates up.
 */
private fun NavGraphBuilder.detailPage(
    route: SettingsDetailRoute,
    controller: NavHostController,
    showAvatar: Boolean,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable () -> Unit,
) {
    // This overload registers the page without transition lambdas, so the NavHost's own
    // transitions apply.
    composable(route.name) {
        SinglePaneDetailScaffold(
            title = routeTitle(route),
            onBack = { controller.navigateUp() },
            topPadding = 0.dp,
            showAvatar = showAvatar,
            actions = actions,
        ) {
            content()
        }
    }
}

/**
 * Compares depths. isForward("About", "AboutFaq") compares 1 with 2 and is true;
 * isForward("AboutFaq", "About") and any pair of equal depths are false.
 */
private fun isForward(from: String?, to: String?): Boolean {
    val d1 = routeDepthName(from)
    val d2 = routeDepthName(to)
    return d2 > d1
}

// Unknown route names count as depth 1.
private fun routeDepthName(name: String?): Int {
    // null and "list" both count as depth 0, the list level.
    if (name == null) return 0
    if (name == "list") return 0
    // valueOf throws for names outside the enum, and fold turns that into depth 1. Known names go
    // through routeDepth: "Placeholder" gives 1 and "MemberAvatar" gives 2.
    return runCatching { SettingsDetailRoute.valueOf(name) }
        .fold(onSuccess = { routeDepth(it) }, onFailure = { 1 })
}

/**
 * Shorthand for the 420 ms slide used by all detail transitions; slideOut below is its exit
 * counterpart.
 */
private fun AnimatedContentTransitionScope<*>.slideInto(
    dir: SlideDirection,
): EnterTransition = slideIntoContainer(dir, tween(420))

private fun AnimatedContentTransitionScope<*>.slideOut(
    dir: SlideDirection,
): ExitTransition = slideOutOfContainer(dir, tween(420))

/**
 * Single-pane scaffold with a top app bar showing the detail page title.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SinglePaneDetailScaffold(
    title: String,
    onBack: () -> Unit,
    topPadding: Dp,
    showBack: Boolean = true,
    showAvatar: Boolean = false,
    actions: @Composable RowScope.() -> Unit = { if (showAvatar) AvatarOverflowMenu() },
    content: @Composable () -> Unit,
) {
    // Both the Scaffold content and its bar use zero window insets, so the only top offset is
    // topPadding, applied to the bar as plain padding.
    val noInsets = WindowInsets(0)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                modifier = Modifier.padding(top = topPadding),
                navigationIcon = {
                    if (showBack) {
                        // The back button is left out when showBack is false. Actions default to
                        // the avatar menu when showAvatar is set.
                        PlainIconButton(
                            onClick = onBack,
                            content = {
                                Icon(
                                    Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = "返回",
                                )
                            },
                        )
                    }
                },
                actions = actions,
                windowInsets = WindowInsets(0),
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = pageBg,
                    scrolledContainerColor = pageBg,
                    navigationIconContentColor = textPrimary,
                    titleContentColor = textPrimary,
                    actionIconContentColor = textPrimary,
                ),
            )
        },
        containerColor = pageBg,
        contentWindowInsets = noInsets,
    ) { inner ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .background(pageBg)
        ) {
            // Content fills the area below the bar, inside the Scaffold's inner padding, on the
            // page colour.
            content()
        }
    }
}


/** The saved local avatar clipped to [shape], or a person icon while there is none. */
@Composable
private fun AvatarImage(modifier: Modifier, shape: Shape) {
    val context = LocalContext.current
    // Collects the saved avatar path from the app DataStore. The remembered flow keeps one
    // collection across recompositions, and the initial null shows the icon until the first value
    // arrives.
    val path by remember { context.appDataStore.data.map { it[PrefKeys.AVATAR_LOCAL_PATH] } }.collectAsStateWithLifecycle(initialValue = null)
    // Only a path whose file still exists is loaded; a stale path falls back to the icon.
    val file = remember(path) { path?.let(::File)?.takeIf { it.exists() } }
    if (file != null) {
        // Cropped to fill the requested size and clipped to shape; the icon branch uses the same
        // clip.
        AsyncImage(model = file, contentDescription = "头像", contentScale = ContentScale.Crop, modifier = modifier.clip(shape))
    } else {
        Icon(Icons.Default.AccountCircle, contentDescription = "头像", modifier = modifier.clip(shape))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AvatarOverflowMenu() {
    val context = LocalContext.current
    // The pick requester comes from a composition local and may be absent. In that case the upload
    // item only closes the menu.
    val onPickAvatar = LocalAvatarPickRequester.current

    val avatarPathFlow = remember { context.appDataStore.data.map { prefs -> prefs[PrefKeys.AVATAR_LOCAL_PATH] ?: "" } }
    val cachedAvatarPath by avatarPathFlow
        .collectAsStateWithLifecycle(initialValue = null) // null=未初始化, ""=无头像, path=有头像
    // Recomputed only when the path changes. A path whose file no longer exists leaves file null,
    // which hides the save item.
    val file = remember(cachedAvatarPath) {
        cachedAvatarPath?.let { File(it) }?.takeIf { it.exists() }
    }
    val hasAvatar = file != null

    val colors = MenuDefaults.itemColors(
        textColor = textPrimary, disabledTextColor = textSecondary.copy(alpha = 0.5f)
    )

    val scope = rememberCoroutineScope()
    // expanded drives both the menu and the shadow sequence below.
    var expanded by remember { mutableStateOf(false) }
    val minWidth = 120.dp
    val cornerRadius = 12.dp
    val shadowMax = 5.dp
    val shadowSecond = 2.dp
    // Phases 0, 1 and 2 select shadow targets of 0 dp, 2 dp and 5 dp.
    var shadowPhase by remember { mutableStateOf(0) }

    // Resetting the phase together with expanded drops the shadow target at once, before the
    // effect below sees the change.
    fun closeMenu() {
        shadowPhase = 0
        expanded = false
    }

    // Opening steps the shadow up: phase 0 at once, 1 after 50 ms and 2 after a further 60 ms.
    // Each step animates over 90 ms, so the shadow reaches 5 dp about 200 ms after opening.
    // Closing cancels the sequence and resets to 0.
    LaunchedEffect(expanded) {
        if (!expanded) {
            shadowPhase = 0
        } else {
            shadowPhase = 0
            delay(50)
            shadowPhase = 1
            delay(60)
            shadowPhase = 2
        }
    }
    val shadowElevation by animateDpAsState(
        targetValue = when (shadowPhase) {
            // minOf(2 dp, 5 dp) keeps the middle step at or below the maximum, so with these
            // values it is 2 dp.
            0 -> 0.dp; 1 -> minOf(shadowSecond, shadowMax); else -> shadowMax
        }, animationSpec = tween(90), label = "avatarMenuShadow"
    )
    // Menu width cap. On a 411 dp wide screen this is 379 dp, and the menu is kept between 120 dp
    // and that cap.
    val menuWidth = LocalConfiguration.current.screenWidthDp.dp - 32.dp

    // 权限请求 launcher
    val writePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted && file != null) {
                scope.launch {
                    context.saveAvatarWithToastAfterPermission(file)
                }
            } else if (!granted) {
                Toast.makeText(context, "未授予存储权限，无法保存头像", Toast.LENGTH_SHORT).show()
            }
        }
    )

    // onExpandedChange toggles the flag. The anchor button's own onClick is empty, so opening is
    // left to the box's anchor handling.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = !expanded }) {
        PlainIconButton(onClick = {}, modifier = Modifier.menuAnchor()) {
            AvatarImage(modifier = Modifier.size(36.dp), shape = CircleShape)
        }
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { closeMenu() },
            modifier = Modifier.requiredWidthIn(min = minWidth, max = menuWidth).widthIn(max = menuWidth),
            matchTextFieldWidth = false,
            shape = RoundedCornerShape(cornerRadius),
            containerColor = cardBg,
            tonalElevation = 0.dp,
            shadowElevation = shadowElevation
        ) {
            // Upload closes the menu first and then, if a requester is provided, asks it to start
            // picking.
            DropdownMenuItem(
                text = { Text("上传头像", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                onClick = {
                    closeMenu(); onPickAvatar?.invoke()
                },
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                colors = colors,
            )
            // Saving is offered only while an existing avatar file is known.
            if (hasAvatar) {
                DropdownMenuItem(
                    text = { Text("保存到相册", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    onClick = {
                        closeMenu()
                        // 检查存储权限
                        // From Android Q the gallery insert needs no permission; before it the
                        // public Pictures folder needs write access.
                        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) null else Manifest.permission.WRITE_EXTERNAL_STORAGE
                        when {
                            // From Android Q on, permission is null and the save runs at once.
                            // Below Q it runs at once only if write access is already granted.
                            permission == null || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED -> {
                                if (file != null) {
                                    scope.launch { context.saveAvatarWithToastFromMenu(file) }
                                }
                            }

                            else -> {
                                // Reached only below Android Q with write access missing, so
                                // permission is non-null here. The save then happens in the
                                // launcher's result callback.
                                writePermissionLauncher.launch(permission!!)
                            }
                        }
                    },
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    colors = colors,
                )
            }
        }
    }
}


/**
 * Same hint as the right pane's Placeholder page, without the entry mask.
 */
@Composable
private fun SettingsPlaceholderContent() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg),
        contentAlignment = Alignment.Center
    ) {
        Text(text = "选择左侧项目以查看详情", color = textSecondary)
    }
}

// Split when a fold separates the screen, otherwise when the width fits two panes.
internal fun shouldSplitNow(
    screenWdp: Int,
    screenHdp: Int,
    navLeftWdp: Int,
    folding: FoldingFeature?
): Boolean {
    // A separating fold feature splits the layout regardless of width.
    if (folding?.isSeparating == true) return true
    // maxOf(200, 240) * 2 is 480, so a 480 dp wide screen splits and a 479 dp one does not.
    return screenWdp >= maxOf(200, 240) * 2
}

/**
 * Current rotation of the default display, kept up to date by a DisplayManager listener for as
 * long as this is composed.
 */
@Composable
private fun rememberDisplayRotation(): Int {
    val context = LocalContext.current
    val displayManager = remember(context) { context.getSystemService(DisplayManager::class.java) }
    // Starts from the default display's rotation, or from ROTATION_0 when the service or the
    // display is unavailable.
    var rotation by remember { mutableStateOf(displayManager?.getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: Surface.ROTATION_0) }

    DisposableEffect(displayManager) {
        // Without a DisplayManager nothing is registered and the initial value stays.
        if (displayManager == null) {
            onDispose { }
        } else {
            val listener = object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) {}

                override fun onDisplayRemoved(displayId: Int) {}

                // Only the default display is tracked. If it cannot be fetched, the previous
                // rotation is kept.
                override fun onDisplayChanged(displayId: Int) {
                    if (displayId == Display.DEFAULT_DISPLAY) {
                        rotation = displayManager.getDisplay(displayId)?.rotation ?: rotation
                    }
                }
            }
            // A null Handler delivers callbacks on the looper of the registering thread, which
            // here is the thread that runs composition effects.
            displayManager.registerDisplayListener(listener, null)
            onDispose { displayManager.unregisterDisplayListener(listener) }
        }
    }

    return rotation
}

/**
 * Start and end paddings that keep content clear of a side navigation bar or a display cutout in
 * landscape. Both are 0 dp in portrait.
 */
@Composable
internal fun rememberLandscapeSideSafeInsets(): Pair<Dp, Dp> {
    val config = LocalConfiguration.current
    val view = LocalView.current
    val density = LocalDensity.current
    val rotation = rememberDisplayRotation()

    // Thresholds passed in order to applyLandscapeInsets. A bottom navigation inset of 12 dp or
    // more means the bar sits at the bottom; otherwise 8 dp on one side alone decides the side.
    // Cutouts use 6 dp and 4 dp in the same way.
    val navDetectDp = 12.dp
    val navHoldDp = 8.dp
    val cutoutDetectDp = 6.dp
    val cutoutHoldDp = 4.dp

    val start = remember { mutableStateOf(0.dp) }
    val end = remember { mutableStateOf(0.dp) }
    // Sticky sides remember the last decision, so ambiguous readings, such as equal insets on both
    // sides, keep the previous side.
    val stickyNavSide = remember { mutableStateOf(Side.NONE) }
    val stickyCutoutSide = remember { mutableStateOf(Side.NONE) }

    // Recomputes from the view's current root insets whenever the orientation, screen size,
    // density or view changes.
    LaunchedEffect(config.orientation, config.screenWidthDp, config.screenHeightDp, density, view) {
        applyLandscapeInsets(
            config,
            density,
            navDetectDp,
            navHoldDp,
            cutoutDetectDp,
            cutoutHoldDp,
            stickyNavSide,
            stickyCutoutSide,
            rotation,
            start,
            end,
            ViewCompat.getRootWindowInsets(view)
        )
    }

    // The insets callback is registered once per view, so it reads config and rotation through
    // these wrappers to use their latest values.
    val currentConfig by rememberUpdatedState(config)
    val currentRotation by rememberUpdatedState(rotation)
    DisposableEffect(view) {
        val cb: (WindowInsetsCompat) -> Unit = { windowInsets ->
            applyLandscapeInsets(
                currentConfig,
                density,
                navDetectDp,
                navHoldDp,
                cutoutDetectDp,
                cutoutHoldDp,
                stickyNavSide,
                stickyCutoutSide,
                currentRotation,
                start,
                end,
                windowInsets
            )
        }
        // Shares the view's one insets listener with the other inset helpers on this view.
        addInsetsCallback(view, cb)
        onDispose {
            // Detaches this callback so the view stops writing into this composition's state.
            removeInsetsCallback(view, cb)
        }
    }

    // A rotation first recomputes from the current root insets. It then requests a new insets
    // dispatch and recomputes once more after the next frame, so both the immediate and the
    // re-dispatched values are applied.
    LaunchedEffect(rotation) {
        applyLandscapeInsets(
            config,
            density,
            navDetectDp,
            navHoldDp,
            cutoutDetectDp,
            cutoutHoldDp,
            stickyNavSide,
            stickyCutoutSide,
            rotation,
            start,
            end,
            ViewCompat.getRootWindowInsets(view)
        )
        ViewCompat.requestApplyInsets(view)
        // Re-apply once the next frame has laid out with the new insets.
        withFrameNanos { }
        applyLandscapeInsets(
            config,
            density,
            navDetectDp,
            navHoldDp,
            cutoutDetectDp,
            cutoutHoldDp,
            stickyNavSide,
            stickyCutoutSide,
            rotation,
            start,
            end,
            ViewCompat.getRootWindowInsets(view)
        )
    }

    // Reading the two states here makes the caller recompose whenever either inset changes.
    return start.value to end.value
}


// Picks the side whose inset reaches the threshold and is larger; otherwise the side that alone
// reaches the side breakpoint, falling back to the current side.
private fun chooseSideByValues(left: Dp, right: Dp, bottom: Dp, sideBreakpoint: Dp, current: Side): Side {
    // bottom is the detect threshold here. Example with 12 dp: left 48 dp and right 0 dp give LEFT
    // at once. 20 dp on both sides passes the threshold, but neither side is larger, so the check
    // falls through.
    val reachesBottom = left >= bottom || right >= bottom
    if (reachesBottom && left > right && left >= bottom) return Side.LEFT
    if (reachesBottom && right > left && right >= bottom) return Side.RIGHT

    // Second test, against the smaller breakpoint. Left 10 dp and right 0 dp with an 8 dp
    // breakpoint give LEFT. 10 dp on both sides, or both below 8 dp, return the current side
    // unchanged.
    val leftHorizontal = left >= sideBreakpoint
    val rightHorizontal = right >= sideBreakpoint
    return when {
        leftHorizontal && !rightHorizontal -> Side.LEFT
        rightHorizontal && !leftHorizontal -> Side.RIGHT
        else -> current
    }
}

/**
 * Side a cutout is assumed to be on when none is measured: ROTATION_90 maps to LEFT, ROTATION_270
 * to RIGHT, and any other rotation to NONE.
 */
private fun rotationFallbackForCut(rotation: Int): Side {
    return when (rotation) {
        Surface.ROTATION_90 -> Side.LEFT
        Surface.ROTATION_270 -> Side.RIGHT
        else -> Side.NONE
    }
}

/**
 * Computes one start/end pair. Outside landscape, or without insets, both are 0 dp. Otherwise the
 * navigation-bar side and the cutout side are chosen separately and stored in their sticky states,
 * and each inset is the larger of the two contributions on its side.
 */
private fun applyLandscapeInsets(
    configuration: Configuration,
    density: Density,
    bottomBreakpoint: Dp,
    sideBreakpoint: Dp,
    cutoutBreakpoint: Dp,
    cutoutSideBreakpoint: Dp,
    navigationSideState: MutableState<Side>,
    cutoutSideState: MutableState<Side>,
    rotation: Int,
    startInset: MutableState<Dp>,
    endInset: MutableState<Dp>,
    insets: WindowInsetsCompat?
) {
    var start = 0.dp
    var end = 0.dp
    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && insets != null) {
        // getInsetsIgnoringVisibility counts the navigation bar even while it is hidden, so the
        // side padding does not change when the bar shows or hides.
        val navigation = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())
        val left = with(density) { navigation.left.toDp() }
        val right = with(density) { navigation.right.toDp() }
        val bottom = with(density) { navigation.bottom.toDp() }
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        val cutoutLeft = with(density) { cutout.left.toDp() }
        val cutoutRight = with(density) { cutout.right.toDp() }

        // A bottom inset at or above bottomBreakpoint means the bar sits at the bottom, so neither
        // side gets navigation padding.
        val activeSide = if (bottom < bottomBreakpoint) {
            chooseSideByValues(left, right, bottomBreakpoint, sideBreakpoint, navigationSideState.value)
        } else {
            Side.NONE
        }
        navigationSideState.value = activeSide
        val intrinsicSide = chooseSideByValues(
            cutoutLeft,
            cutoutRight,
            cutoutBreakpoint,
            cutoutSideBreakpoint,
            cutoutSideState.value
        )
        // When no cutout side has been chosen and both measured cutouts are below the detect
        // threshold, the side falls back to the display rotation.
        val cutoutSide = if (intrinsicSide == Side.NONE && cutoutLeft < cutoutBreakpoint && cutoutRight < cutoutBreakpoint) {
            rotationFallbackForCut(rotation)
        } else {
            intrinsicSide
        }
        cutoutSideState.value = cutoutSide
        // Example: navigation left 48 dp, cutout left 32 dp, rotation 90. Both sides are LEFT, so
        // start = max(48, 32) = 48 dp and end = 0 dp. With the bar at the bottom and no cutout,
        // rotation 270 makes the cutout side RIGHT, but end stays max(0, 0) = 0 dp.
        start = (if (activeSide == Side.LEFT) maxOf(left, right) else 0.dp)
            .let { sideInset -> maxOf(sideInset, if (cutoutSide == Side.LEFT) maxOf(cutoutLeft, cutoutRight) else 0.dp) }
        end = (if (activeSide == Side.RIGHT) maxOf(left, right) else 0.dp)
            .let { sideInset -> maxOf(sideInset, if (cutoutSide == Side.RIGHT) maxOf(cutoutLeft, cutoutRight) else 0.dp) }
    }
    // Both states are written on every call, so a switch to portrait resets them to 0 dp.
    startInset.value = start
    endInset.value = end
}

/**
 * Installs a listener that recomputes the insets on every dispatch, and requests one dispatch at
 * once. The listener replaces any other one set on the view and is cleared on dispose. The
 * configuration and rotation passed in stay fixed for the listener's lifetime.
 */
private fun DisposableEffectScope.landscapeInsetsEffect(
    view: View,
    configuration: Configuration,
    density: Density,
    bottomBreakpoint: Dp,
    sideBreakpoint: Dp,
    cutoutBreakpoint: Dp,
    cutoutSideBreakpoint: Dp,
    navigationSideState: MutableState<Side>,
    cutoutSideState: MutableState<Side>,
    rotation: Int,
    startInset: MutableState<Dp>,
    endInset: MutableState<Dp>
): DisposableEffectResult {
    ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
        applyLandscapeInsets(
            configuration,
            density,
            bottomBreakpoint,
            sideBreakpoint,
            cutoutBreakpoint,
            cutoutSideBreakpoint,
            navigationSideState,
            cutoutSideState,
            rotation,
            startInset,
            endInset,
            insets
        )
        insets
    }
    ViewCompat.requestApplyInsets(view)
    return onDispose {
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }
}

/**
 * Depth 2 is given to the ten pages that sit under another detail page, the same set as the keys
 * of DETAIL_ROUTE_CHAINS. null is depth 0, and every other route, Placeholder included, is depth
 * 1.
 */
private fun routeDepth(route: SettingsDetailRoute?): Int = when (route) {
    SettingsDetailRoute.MemberAvatar,
    SettingsDetailRoute.Register,
    SettingsDetailRoute.ForgotPassword,
    SettingsDetailRoute.DeviceLogin,
    SettingsDetailRoute.MemberSubscription,
    SettingsDetailRoute.ChangePassword,
    SettingsDetailRoute.DeleteAccount,
    SettingsDetailRoute.AboutFeature,
    SettingsDetailRoute.AboutFaq,
    SettingsDetailRoute.AboutLibraries -> 2
    null -> 0
    else -> 1
}

