/*
 * Provides the route composables for a settings detail pane. Each one wraps a page and gives it
 * navigation callbacks that act on the shared NavHostController. Every callback is memoized with
 * remember, keyed on what it captures, so recomposition reuses the same lambda until the
 * controller, onSetDesiredDetail or the view model changes. Forward moves go through
 * navigateDetail with launchSingleTop. Moves into MemberDetail or Login clear the stack down to
 * "Placeholder" and keep it, while logout and account deletion pop "Placeholder" itself and then
 * push a fresh one. The file also holds paired read and write helpers for four Boolean
 * MutableState flags.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Settings split shell: accessors for the boolean pane flags and the composable routes
// of the right-hand detail navigation host.

private fun readPaneFlagA(state: MutableState<Boolean>): Boolean = state.value

/**
 * Each flag has its own read/write pair, but all four act only on the MutableState passed in.
 * Writing value notifies Compose, so composables that read that state recompose.
 */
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
 * Builds three callbacks for LoginPage: register, forgot password and the jump to the member
 * detail after login.
 */
@Composable private fun loginRoute(
                paneWidth: Dp,
                navController: NavHostController,
                onSetDesiredDetail: (String) -> Unit,
                animatedScope: AnimatedContentScope,
                backStackEntry: NavBackStackEntry) {
    val onRegister = remember(navController, onSetDesiredDetail) {
        {
            // launchSingleTop stops repeated taps from stacking a second Register entry on top of
            // an existing one.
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
    // The callback records "MemberDetail" through onSetDesiredDetail before it navigates, so the
    // desired detail is already set when the route changes.
    val onLoginToDetail = remember(onSetDesiredDetail, navController) {
        {
            onSetDesiredDetail("MemberDetail")
            navController.navigate("MemberDetail") {
                // With inclusive = false, everything above "Placeholder" is popped but
                // "Placeholder" stays. For example, Placeholder, Login, Register becomes
                // Placeholder, MemberDetail, so Back from the member page skips the login screens.
                popUpTo("Placeholder") { inclusive = false }
                launchSingleTop = true
                // restoreState = false lets MemberDetail start fresh instead of reusing a saved
                // state from an earlier visit.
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
    // A finished registration follows the same path as a successful login: record "MemberDetail",
    // clear down to "Placeholder" and open the member page.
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

@Composable private fun memberDetailRoute(
                paneWidth: Dp,
                navController: NavHostController,
                onSetDesiredDetail: (String) -> Unit,
                store: DataStore<Preferences>,
                memberSubViewModel: MemberSubscriptionViewModel,
                animatedScope: AnimatedContentScope,
                backStackEntry: NavBackStackEntry) {
    // For logout, popping "Placeholder" inclusively and then navigating to it leaves a single new
    // "Placeholder" on top. For example, Placeholder, MemberDetail, ChangePassword becomes just
    // Placeholder.
    val onMemberPlaceholder = remember(navController) {
        {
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
    // Sends the user to Login when the member page needs a login, first clearing everything above
    // "Placeholder" so stale member screens cannot be reached with Back.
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
    // memberSubViewModel is a remember key because the lambda captures it. Without the key, a new
    // view model would leave the old one captured.
    val onMemberSubscription = remember(memberSubViewModel, navController, onSetDesiredDetail) {
        {
            // The view model is marked before navigating, so the flag is already set when the
            // subscription page enters.
            memberSubViewModel.markRefreshOnNextEnter()
            navController.navigateDetail(
                route = SettingsDetailRoute.MemberSubscription,
                onSetDesiredDetail = onSetDesiredDetail,
            ) { launchSingleTop = true }
        }
    }
    // onLoggedOut is wired to the reset to "Placeholder", and the DataStore is handed straight
    // through to the page.
    MemberDetailPage(
        paneWidth = paneWidth,
        onLoggedOut = onMemberPlaceholder,
        onAvatar = onMemberAvatar,
        onChangePassword = onMemberPw,
        onDeleteAccount = onDeleteAcct,
        onDeviceLogin = onDeviceLogin,
        dataStore = store,
        onLogin = onMemberRequiresLogin,
        onMemberSubscription = onMemberSubscription,
    )
}

@Composable private fun memberSubscriptionRoute(
                paneWidth: Dp,
                navController: NavHostController,
                onSetDesiredDetail: (String) -> Unit,
                memberSubViewModel: MemberSubscriptionViewModel,
                animatedScope: AnimatedContentScope,
                backStackEntry: NavBackStackEntry) {
    // A login request from the subscription page uses the same stack reset as the one from the
    // member detail page.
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
    // popBackStack returns a Boolean, so the trailing Unit makes the lambda match the () -> Unit
    // that onBack expects.
    val onChPwBack = remember(navController) {
        {
            navController.popBackStack()
            Unit
        }
    }
    ChangePasswordPage(paneWidth, onBack = onChPwBack)
}

@Composable private fun deviceLoginRoute(
                paneWidth: Dp,
                navController: NavHostController,
                onSetDesiredDetail: (String) -> Unit,
                animatedScope: AnimatedContentScope,
                backStackEntry: NavBackStackEntry) {
    // A device-login page that needs a login clears down to "Placeholder" before it opens Login.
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
    DeviceLoginPage(paneWidth, onLogin = onDeviceLoginRequiresLogin)
}

@Composable private fun deleteAccountRoute(
                store: DataStore<Preferences>,
                paneWidth: Dp,
                navController: NavHostController,
                animatedScope: AnimatedContentScope,
                backStackEntry: NavBackStackEntry) {
    // After account deletion, the stack is reset the same way as on logout, to a single fresh
    // "Placeholder".
    val onDelAcctPlaceholder = remember(navController) {
        {
            navController.navigate("Placeholder") {
                popUpTo("Placeholder") { inclusive = true }
                launchSingleTop = true
            }
        }
    }
    // The page gets the same DataStore that the member detail route uses.
    DeleteAccountPage(store, paneWidth, onAccountDeleted = onDelAcctPlaceholder)
}
