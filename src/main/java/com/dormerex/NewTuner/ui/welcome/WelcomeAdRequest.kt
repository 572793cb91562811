/*
 * Delegates the welcome-screen splash ad decision to WelcomeAdPolicy.
 */
package com.dormerex.NewTuner.ui.welcome

import android.content.Context
import com.dormerex.NewTuner.ad.WelcomeAdPolicy

/**
 * 是否可在欢迎页请求开屏广告，由 WelcomeAdPolicy 决定。
 */
private suspend fun shouldRequestWelcomeAd(appCtx: Context?): Boolean {
    // appCtx must be non-null; the !! throws NullPointerException otherwise.
    return WelcomeAdPolicy.shouldRequestAd(appCtx!!)
}
