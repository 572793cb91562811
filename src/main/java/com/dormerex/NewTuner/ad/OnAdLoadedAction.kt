/*
 * When an ad loads, asks the manager to try showing it in activity.
 */
package com.dormerex.NewTuner.ad

import android.app.Activity

class OnAdLoadedAction(private val manager: WelcomeSplashAdManager, private val activity: Activity) {
    fun invoke() {
        manager.showIfPossible(activity)
    }
}
