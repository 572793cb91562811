/*
 * Loads and shows one template-style native ad for the welcome page through the AnyThink native
 * SDK. preload() sets up a single ATNative loader with size extras and requests an ad, and
 * attachContainer() places one ATNativeAdView into the page's container. Whichever happens second,
 * the load callback or the attach, calls tryShowAd(), which renders at most once. The volatile
 * flags hasReadyAd, hasRenderedOnce and isDestroyed are shared between SDK callbacks and page
 * calls, and every change in ad availability is pushed out through onAdLoadedStateChange. Once
 * destroy() runs, every later call and callback is ignored.
 */
package com.dormerex.NewTuner.ad

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.nativead.api.ATNative
import com.anythink.nativead.api.ATNativeAdView
import com.anythink.nativead.api.ATNativeEventListener
import com.anythink.nativead.api.ATNativeNetworkListener
import com.anythink.nativead.api.ATNativePrepareInfo
import com.anythink.nativead.api.NativeAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 欢迎页原生广告管理器
 *
 * - 请求尺寸：宽 = 屏幕宽度减去左右各 24dp 边距，高 = 屏幕高度的 75%。
 * - 只按模板渲染方式处理广告；收到自渲染广告（isNativeExpress() == false）时：
 *   直接 destroy() 并通过 onAdLoadedStateChange(false) 通知页面，同时立刻再 makeAdRequest()。
 */
class WelcomeNativeAdManager(
    val appContext: Context,
    private val placementId: String,
    private val scope: CoroutineScope,
    private val onAdLoadedStateChange: (Boolean) -> Unit
) {

    private val tag = "WelcomeAd"

    /**
     * Created on the first preload() and reused for later requests, including the retry made from
     * tryShowAd(); destroy() does not clear it.
     */
    private var atNative: ATNative? = null
    /**
     * The ad currently rendered into adView; any earlier one is destroyed before this is replaced.
     */
    private var currentNativeAd: NativeAd? = null

    private var adView: ATNativeAdView? = null
    /**
     * Non-null means the page has attached a container, which tells the load callback it can
     * render right away.
     */
    private var containerRef: ViewGroup? = null

    /**
     * Written from SDK callbacks and read from page code, so it is volatile; the page gets the
     * same value through onAdLoadedStateChange.
     */
    @Volatile
    var hasReadyAd: Boolean = false
        private set

    /**
     * Once true, tryShowAd() returns early, so later loads are never shown by this instance.
     */
    @Volatile
    private var hasRenderedOnce: Boolean = false

    /**
     * Set only by destroy() and never reset, so an instance cannot be reused after it is
     * destroyed.
     */
    @Volatile
    private var isDestroyed: Boolean = false

    fun preload() {
        if (isDestroyed) {
            Log.w(tag, "preload() called after destroy, ignore. placement=$placementId")
            return
        }

        // Built lazily, so repeated preload() calls share one loader and one listener.
        if (atNative == null) {
            atNative = ATNative(
                appContext,
                placementId,
                object : ATNativeNetworkListener {
                    override fun onNativeAdLoaded() {
                        if (isDestroyed) {
                            Log.w(tag, "onNativeAdLoaded after destroy, ignore. placement=$placementId")
                            return
                        }
                        Log.i(tag, "onNativeAdLoaded, placement=$placementId")
                        hasReadyAd = true
                        onAdLoadedStateChange(true)
                        // Renders immediately only if a container is already attached; otherwise
                        // attachContainer() does it later.
                        if (containerRef != null && !hasRenderedOnce) {
                            tryShowAd()
                        }
                    }

                    override fun onNativeAdLoadFail(adError: AdError?) {
                        if (isDestroyed) {
                            Log.w(tag, "onNativeAdLoadFail after destroy, ignore. placement=$placementId")
                            return
                        }
                        Log.w(tag, "onNativeAdLoadFail, placement=$placementId, error=${adError?.fullErrorInfo}")
                        hasReadyAd = false
                        // No retry is made here; a new request needs another preload() call.
                        onAdLoadedStateChange(false)
                    }
                }
            )
        }

        // Sizing errors are only logged, so the request below still goes out, just without size
        // extras.
        runCatching {
            val display = appContext.resources.displayMetrics
            val density = display.density
            val screenWidthPx = display.widthPixels
            val screenHeightPx = display.heightPixels

            val horizontalMarginDp = 24f
            val horizontalMarginPx = (horizontalMarginDp * density).toInt()

            // Example: a 1080x2400 screen at density 3 gives a 72px margin, a width of 1080 - 144
            // = 936 and a height of 2400 * 0.75 = 1800.
            val targetWidthPx = (screenWidthPx - 2 * horizontalMarginPx)
                .coerceAtLeast(0)
            val targetHeightPx = (screenHeightPx * 0.75f)
                .toInt()
                .coerceAtLeast(0)

            val extras: MutableMap<String, Any> = HashMap()
            extras["key_width"] = targetWidthPx
            extras["key_height"] = targetHeightPx

            atNative?.setLocalExtra(extras)
            Log.d(tag, "preload() setLocalExtra: width=$targetWidthPx, height=$targetHeightPx, placement=$placementId")
        }.onFailure {
            Log.w(tag, "preload() setLocalExtra error: ${it.message}", it)
        }

        // A request is made on every call, even when an ad is already loaded.
        Log.d(tag, "preload() -> makeAdRequest(), placement=$placementId")
        atNative?.makeAdRequest()
    }

    fun attachContainer(adContainer: ViewGroup) {
        if (isDestroyed) {
            Log.w(tag, "attachContainer() after destroy, ignore. placement=$placementId")
            return
        }
        Log.d(tag, "attachContainer() called, placement=$placementId, container=$adContainer")
        containerRef = adContainer

        // A single ATNativeAdView is created once and moved between containers; removeAllViews
        // clears whatever the container held before.
        var view = adView
        if (view == null) {
            view = ATNativeAdView(adContainer.context)
            adView = view
            adContainer.removeAllViews()
            adContainer.addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        } else if (view.parent !== adContainer) {
            (view.parent as? ViewGroup)?.removeView(view)
            // The view must leave its old parent first, because Android throws
            // IllegalStateException when adding a view that already has a parent.
            adContainer.removeAllViews()
            adContainer.addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }

        // This covers the case where the ad finished loading before any container was attached.
        if (hasReadyAd && !hasRenderedOnce) {
            tryShowAd()
        }
    }

    /**
     * Synchronized so that the load callback and attachContainer() cannot both pass the
     * hasRenderedOnce check and render twice.
     */
    @Synchronized
    fun tryShowAd() {
        if (isDestroyed) {
            Log.w(tag, "tryShowAd() after destroy, ignore. placement=$placementId")
            return
        }
        if (hasRenderedOnce) {
            Log.d(tag, "tryShowAd: already rendered once, skip. placement=$placementId")
            return
        }

        val nat = atNative ?: run {
            Log.d(tag, "tryShowAd: atNative is null, ignore. placement=$placementId")
            return
        }

        val container = adView ?: run {
            Log.d(tag, "tryShowAd: adView is null, ignore. placement=$placementId")
            return
        }

        // The loader may have no cached ad yet; in that case a later load callback triggers
        // another attempt.
        val status = nat.checkAdStatus()
        if (!status.isReady) {
            Log.d(tag, "tryShowAd: ad is not ready, status=$status, placement=$placementId")
            return
        }

        val ad = nat.getNativeAd()
        if (ad == null) {
            Log.w(tag, "tryShowAd: getNativeAd() returned null, placement=$placementId")
            // Reported as not ready so the page stops waiting for an ad that cannot be shown.
            hasReadyAd = false
            onAdLoadedStateChange(false)
            return
        }

        // 只处理 isNativeExpress()==true 的模板广告。
        // 收到自渲染广告时：
        //   1. 释放该广告并通知页面本次无可用广告；
        //   2. 立刻再发起一次 ad request。
        if (!ad.isNativeExpress) {
            Log.w(
                tag,
                "tryShowAd: received self-render NativeAd (isNativeExpress=false) on template-only placement=$placementId. " +
                    "Destroy and request next."
            )
            ad.destory()
            hasReadyAd = false
            onAdLoadedStateChange(false)

            // 立即再请求一次
            nat.makeAdRequest()
            return
        }

        // On the first render this is normally null, because hasRenderedOnce stops any second
        // render.
        currentNativeAd?.destory()
        currentNativeAd = ad

        ad.setNativeEventListener(object : ATNativeEventListener {
            override fun onAdImpressed(view: ATNativeAdView?, atAdInfo: ATAdInfo?) {
                Log.i(tag, "onAdImpressed: $atAdInfo, placement=$placementId")
                // The impression is recorded in the supplied scope, so it does not block the SDK
                // callback and ends if that scope is cancelled.
                scope.launch {
                    WelcomeAdPolicy.recordImpression(appContext)
                }
            }

            override fun onAdClicked(view: ATNativeAdView?, atAdInfo: ATAdInfo?) {
                Log.i(tag, "onAdClicked: $atAdInfo, placement=$placementId")
            }

            override fun onAdVideoStart(view: ATNativeAdView?) {
                Log.d(tag, "onAdVideoStart, placement=$placementId")
            }

            override fun onAdVideoEnd(view: ATNativeAdView?) {
                Log.d(tag, "onAdVideoEnd, placement=$placementId")
            }

            override fun onAdVideoProgress(view: ATNativeAdView?, progress: Int) {
            }
        })

        Log.d(tag, "tryShowAd: render template native ad, placement=$placementId")
        // The ad is rendered into adView first, then prepared with default info, which registers
        // the view for the SDK's event callbacks.
        ad.renderAdContainer(container, null)
        ad.prepare(container, ATNativePrepareInfo())

        // Flags change only after a successful render, so a failed early return leaves another
        // attempt possible.
        hasReadyAd = true
        hasRenderedOnce = true
        onAdLoadedStateChange(true)
    }

    fun destroy() {
        Log.i(tag, "destroy() called, placement=$placementId")
        // Set before teardown so that SDK callbacks arriving meanwhile are ignored.
        isDestroyed = true
        try {
            currentNativeAd?.destory()
            currentNativeAd = null

            hasReadyAd = false
            // The page is told false even if no ad was ever loaded.
            onAdLoadedStateChange(false)

            adView?.let { v ->
                (v.parent as? ViewGroup)?.removeView(v)
            }
            adView = null
            containerRef = null
        } catch (e: Throwable) {
            // Teardown errors are logged and swallowed, so destroy() never throws to its caller.
            Log.w(tag, "destroy() error: ${e.message}", e)
        }
    }
}
