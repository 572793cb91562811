/*
 * Drives one welcome-screen splash ad. loadAndShow asks the policy, applies the personalization
 * switch and starts loading. attachContainer supplies the view the ad is shown in. The load
 * callback and the container attach can happen in either order, and whichever comes last ends in
 * showIfPossible, where the shown flag allows only one show call. destroy sets the destroyed flag,
 * after which the callbacks and public calls do nothing further. The listener reports loaded
 * state, failure or timeout, and dismissal back to the page.
 */
package com.dormerex.NewTuner.ad

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashAdListener
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 欢迎页开屏广告管理器（Taku 开屏）
 *
 * - 是否请求由 [WelcomeAdPolicy] 决定；请求前应用个性化推荐开关（[TakuPersonalization]）。
 * - 加载完成与容器挂到窗口的先后不定，后到的一方调用 [showIfPossible]，广告最多展示一次。
 * - 无填充或加载超时调用 onAdFailedOrTimeout，页面不等广告直接继续；广告关闭调用 [onAdDismiss]。
 */
class WelcomeSplashAdManager(
    val appContext: Context,
    val placementId: String,
    val scope: CoroutineScope,
    private val onAdLoadedStateChange: (Boolean) -> Unit,
    val onAdDismiss: () -> Unit,
    private val onAdFailedOrTimeout: () -> Unit,
) {
    private val tag = "WelcomeSplash"

    private var splashAd: ATSplashAd? = null
    private var container: ViewGroup? = null
    private var shown = false
    private var destroyed = false

    /**
     * Returns false when no request goes out (the policy says no, or the page left meanwhile); the
     * result of a sent request comes through the callbacks.
     */
    suspend fun loadAndShow(appContext: Context, activity: Activity): Boolean {
        if (!WelcomeAdPolicy.shouldRequestAd(appContext)) {
            AppLog.i(tag) { "policy: no splash ad this launch, placement=$placementId" }
            return false
        }
        TakuPersonalization.apply(TakuPersonalization.readEnabled(appContext))
        // Checked after the suspending policy and personalization steps, because destroy may have
        // run while they were suspended; no load starts for a page that has already gone.
        if (destroyed) return false
        val ad = ATSplashAd(appContext, placementId, object : ATSplashAdListener {
            override fun onAdLoaded(isTimeout: Boolean) {
                // isTimeout: loaded only after onAdLoadTimeout, when the page has gone on without it.
                if (destroyed || isTimeout) return
                onAdLoadedStateChange(true)
                OnAdLoadedAction(this@WelcomeSplashAdManager, activity).invoke()
            }

            override fun onAdLoadTimeout() {
                if (!destroyed) onAdFailedOrTimeout()
            }

            override fun onNoAdError(adError: AdError?) {
                AppLog.w(tag) { "no splash ad, placement=$placementId, error=${adError?.fullErrorInfo}" }
                if (destroyed) return
                // The loaded state is reset to false before the failure callback is raised.
                onAdLoadedStateChange(false)
                onAdFailedOrTimeout()
            }

            override fun onAdShow(atAdInfo: ATAdInfo?) {
                scope.launch { OnAdShowAction(this@WelcomeSplashAdManager).invoke() }
            }

            override fun onAdClick(atAdInfo: ATAdInfo?) {
            }

            override fun onAdDismiss(atAdInfo: ATAdInfo?, extraInfo: ATSplashAdExtraInfo?) {
                OnAdDismissAction(this@WelcomeSplashAdManager).invoke()
            }
        })
        splashAd = ad
        AppLog.d(tag) { "loadAd(), placement=$placementId" }
        ad.loadAd()
        return true
    }

    /**
     * Called from the AndroidView factory and on every update; a container not yet in a window
     * shows the ad once it is attached ([AttachContainerListener]).
     */
    fun attachContainer(activity: Activity, container: ViewGroup) {
        // The identity check ignores repeated updates that pass the same container again; a
        // different container replaces the stored one.
        if (destroyed || this.container === container) return
        this.container = container
        if (container.isAttachedToWindow) {
            showIfPossible(activity)
        } else {
            container.addOnAttachStateChangeListener(AttachContainerListener(container, this, activity))
        }
    }

    fun showIfPossible(activity: Activity) {
        val ad = splashAd ?: return
        val target = container ?: return
        // Every condition must hold: an ad exists, a container is known, the manager is not
        // destroyed, nothing has been shown yet, the container is in a window and the ad is ready.
        if (destroyed || shown || !target.isAttachedToWindow || !ad.isAdReady) return
        // Set before show, so a later update or attach event cannot call show a second time.
        shown = true
        ad.show(activity, target)
    }

    /**
     * Sets destroyed first, so callbacks that arrive during or after teardown return early; then
     * releases the ad and drops both references.
     */
    fun destroy() {
        destroyed = true
        splashAd?.onDestory()
        splashAd = null
        container = null
    }
}
