/*
 * Route names that the navigation graph uses for its two screens.
 */
package com.dormerex.NewTuner.ui.nav

object AppDestinations {
     const val WELCOME = "welcome"
     const val TUNER = "tuner"
}
