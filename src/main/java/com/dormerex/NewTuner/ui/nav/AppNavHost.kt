/*
 * Builds the app's navigation graph with two routes, welcome and tuner, starting at whichever
 * route the caller passes. The one SettingsViewModel that the caller supplies goes to both
 * screens, so they read and write the same settings state. Only the welcome screen also receives
 * the nav controller.
 */
package com.dormerex.NewTuner.ui.nav

import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.dormerex.NewTuner.ui.settings.SettingsViewModel
import com.dormerex.NewTuner.ui.tuner.TunerMainScreen
import com.dormerex.NewTuner.ui.welcome.WelcomeScreen

@Composable
fun AppNavHost(
    startDestination: String = AppDestinations.WELCOME,
    settingsVm: SettingsViewModel // <-- settings view model as parameter
){
    // Remembered, so the same controller and back stack survive recomposition of this host.
    val navController = rememberNavController()

    // Every transition uses tween(0,0), which has zero duration and zero delay, so screen changes
    // are instant. The offset lambdas only set the direction: forward navigation enters from the
    // right, and pop enters from the left.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        enterTransition     = { slideInHorizontally(
            animationSpec = tween(0,0))    { full -> full } },
        exitTransition      = { slideOutHorizontally(
            animationSpec = tween(0,0))  { full -> -full } },
        popEnterTransition  = { slideInHorizontally(
            animationSpec = tween(0,0))    { full -> -full } },
        popExitTransition   = { slideOutHorizontally(
            animationSpec = tween(0,0)) { full ->  full } }
    ) {
        composable(AppDestinations.WELCOME) {
            WelcomeScreen(nav = navController,
                vm = settingsVm) // <-- pass the settings view model
        }
        composable(AppDestinations.TUNER)   {
            TunerMainScreen(settingsVm)
        }
    }
}
