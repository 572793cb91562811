/*
 * Builds the detail panes of a settings list-detail shell. Each private composable wraps a page
 * with navigation callbacks bound to one shared NavHostController, and detailPage registers a
 * route with optional horizontal slides. Callbacks that open another detail hand the
 * setDesiredDetailRoute callback to navigateDetail, or call it themselves just before navigating.
 * Callbacks that return to the list pop back to "list" while keeping it. Every callback is wrapped
 * in remember, keyed on the values it captures, so it stays the same object across recompositions.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.dormerex.NewTuner.ui.about.AboutListPage

@Composable
private fun DeleteAccountDetail(
    store: DataStore<Preferences>,
    adaptiveHorizontalPaddingDp: Dp,
    controller: NavHostController,
) {
    // Navigating to "list" with popUpTo("list") inclusive = false removes every entry above the
    // list and keeps the list itself. launchSingleTop stops a second list entry from being pushed.
    // The lambda captures only the controller, so the controller is its only key.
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
        navigateBack = navigateBackToList,
    )
}

@Composable
private fun MemberSubscriptionDetail(
    adaptiveHorizontalPaddingDp: Dp,
    controller: NavHostController,
    setDesiredDetailRoute: (String?) -> Unit,
    memberSubscriptionViewModel: MemberSubscriptionViewModel,
) {
    val navigateBackToLogin =
        remember(controller, setDesiredDetailRoute) {
            {
                // Back from the subscription page goes to the Login detail, not to the list. The
                // stack is first cut down to "list", and restoreState = false makes Login open
                // fresh instead of restoring any saved state.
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
                // The desired route is recorded before the navigate call. launchSingleTop means
                // that calling this again while MemberAvatar is already on top does not push a
                // second copy. The three callbacks that follow use the same pattern for their own
                // route names.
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
    // This is the same Login jump as in MemberSubscriptionDetail: cut back to "list", open Login
    // on top, no state restore. It is passed to MemberDetailPage as openLoginRoute.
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
    // The view model is one of the keys because the lambda captures it. If a new view model
    // instance arrives, a new lambda is built that points at it.
    val navigateToSubscription =
        remember(memberSubscriptionViewModel, setDesiredDetailRoute, controller) {
            {
                // The refresh flag is set before the route change, so it is already in place when
                // the subscription page enters.
                memberSubscriptionViewModel.markRefreshOnNextEnter()
                setDesiredDetailRoute("MemberSubscription")
                controller.navigate("MemberSubscription") {
                    launchSingleTop = true
                }
            }
        }
    // MemberDetailPage receives seven callbacks and the DataStore. navigateBack returns to the
    // list, while the other callbacks push a detail on top of MemberDetail.
    MemberDetailPage(
        adaptiveHorizontalPaddingDp = adaptiveHorizontalPaddingDp,
        navigateBack = navigateBackToList,
        navigateToAvatar = navigateToAvatar,
        navigateToChangePassword = navigateToChangePassword,
        navigateToDeleteAccount = navigateToDeleteAccount,
        navigateToDeviceLogin = navigateToDeviceLogin,
        dataStore = store,
        openLoginRoute = openLoginFromWatchRecord,
        navigateToSubscription = navigateToSubscription,
    )
}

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
    // navigateUp pops only the current entry. The list-return callbacks above pop everything above
    // "list" instead.
    val navigateBackFromAbout: () -> Unit = remember(controller) { { controller.navigateUp() } }
    // The three ad callbacks are no-ops remembered once, with no keys. With isDarkTheme and both
    // temporaryLogin flags fixed to false, these values are the same on every call.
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

/**
 * Reads the selection state. Reading it inside a composable subscribes that composable to later
 * writes.
 */
private fun listSelectionValue(listSelection: MutableState<Int>) = listSelection.value

/**
 * Writing a MutableState makes every composable that read it recompose. Writing the value it
 * already holds does not cause recomposition.
 */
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
            // The default actions read showOverflowMenu, since a Kotlin default may refer to
            // earlier parameters. A caller that passes its own actions replaces this check.
            // showOverflowMenu is still handed to DetailPageContent either way.
            AvatarOverflowMenu()
        }
    },
    content: @Composable () -> Unit,
) {
    // The route is registered under route.name. When animating, a forward push slides the new page
    // in from the right and the old one out to the left. A pop reverses both directions, and every
    // slide lasts 420 ms. Returning null lets Navigation Compose fall back to the NavHost-level
    // transition.
    composable(
        route = route.name,
        enterTransition = {
            if (animateTransitions) {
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
        // Each registered destination renders through DetailPageContent. It receives the route,
        // the controller, the overflow flag, the actions and the page content.
        DetailPageContent(route, nav, showOverflowMenu, actions, content)
    }
}
