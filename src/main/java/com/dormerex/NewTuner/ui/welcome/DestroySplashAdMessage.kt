/*
 * Lazy log-message supplier returning fixed splash ad destroy text.
 */
package com.dormerex.NewTuner.ui.welcome

private object DestroySplashAdMessage : () -> String {
    override fun invoke(): String = "WelcomeSplashAdManager.destroy()"
}
