// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.splash;

import android.content.Context;
import android.view.ViewGroup;
import com.lorradex.data.SplashData;
import com.lorradex.host.AdHost;
import com.lorradex.model.AdInfo;

/** Renders the splash ad into the container of a SplashAdView. */
public interface SplashDelegate {
    void bindLoader(AdHost loader);

    void showAd(Context context, ViewGroup container, AdInfo info);

    void dispatchData(SplashData data, SplashAdView.SplashAdListener listener);

    void onVisibilityChanged(boolean visible);

    void destroy();
}
