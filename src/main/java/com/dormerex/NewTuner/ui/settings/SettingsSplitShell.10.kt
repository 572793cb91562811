/*
 * Defines the private panes of a split settings screen, each wrapping one settings page and
 * turning its callbacks into navigation on a shared NavHostController. Before most detail
 * navigations a pane passes the route name to onSetDesiredDetail, so the caller learns which
 * detail should be showing. The same string is then used as the navigation route. After a
 * successful login or registration, the back stack is trimmed to "list" before MemberDetail opens.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.zIndex
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dormerex.NewTuner.ui.theme.PageBg

/**
 * Hides the tab bar and back button of the list page. Each detail entry reports its route and then
 * navigates with launchSingleTop, so repeated taps do not stack copies. Groups and back are handed
 * to the caller's callbacks instead of navigating.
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
            onBack = onCloseRequested,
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
        // Drawn after SettingsListPage in the same Box and raised with zIndex 999, this full-size
        // box is painted with PageBg. It covers the list completely while progressVisibleState is
        // true, leaving only the spinner visible.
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
 * Register and ForgotPassword navigate without calling onSetDesiredDetail. Only a successful login
 * reports a new desired detail.
 */
@Composable
private fun LoginPane(
    pageContentWidth: Dp,
    controller: NavHostController,
    onSetDesiredDetail: (String) -> Unit,
) {
    LoginPage(
        pageContentWidth = pageContentWidth,
        onRegisterClick = {
            controller.navigate("Register") { launchSingleTop = true }
        },
        onForgotPasswordClick = {
            controller.navigate("ForgotPassword") { launchSingleTop = true }
        },
        onLoginSuccess = {
            onSetDesiredDetail("MemberDetail")
            controller.navigate("MemberDetail") {
                // Keeps "list" but removes everything above it. For example, list → Login becomes
                // list → MemberDetail, so pressing back from the member page returns to the list,
                // not to the login form.
                popUpTo("list") { inclusive = false }
                launchSingleTop = true
            }
        },
    )
}

@Composable
private fun RegisterPane(
    pageContentWidth: Dp,
    onSetDesiredDetail: (String) -> Unit,
    controller: NavHostController,
) {
    // Success is handled the same way as in LoginPane, trimming the stack to "list" before
    // MemberDetail opens.
    RegisterPage(
        pageContentWidth = pageContentWidth,
        onLoginSuccess = {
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
    // Back pops one entry and does not report a desired detail, so the caller's tracked detail is
    // left unchanged.
    ChangePasswordPage(
        pageContentWidth = pageContentWidth,
        onBack = { controller.popBackStack() },
    )
}

@Composable
private fun DeviceLoginPane(
    pageContentWidth: Dp,
    controller: NavHostController,
    onSetDesiredDetail: (String) -> Unit,
) {
    DeviceLoginPage(
        pageContentWidth = pageContentWidth,
        onBack = {
            navigateDetail(controller, SettingsDetailRoute.Login, onSetDesiredDetail) {
                popUpTo("list") { inclusive = false }
                launchSingleTop = true
                // With restoreState false, any saved state of the Login destination is not
                // restored, so the login page opens fresh.
                restoreState = false
            }
        },
    )
}
