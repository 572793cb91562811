/*
 * Forwards an ad dismissal to the manager's onAdDismiss callback.
 */
package com.dormerex.NewTuner.ad

class OnAdDismissAction(private val manager: WelcomeSplashAdManager) {
    fun invoke() {
        manager.onAdDismiss.invoke()
    }
}
