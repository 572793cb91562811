/*
 * Suspending hook that records an ad impression with WelcomeAdPolicy.
 */
package com.dormerex.NewTuner.ad

class OnAdShowAction(private val manager: WelcomeSplashAdManager) {
    suspend fun invoke() {
        WelcomeAdPolicy.recordImpression(manager.appContext)
    }
}
