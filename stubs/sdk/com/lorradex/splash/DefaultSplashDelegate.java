// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.splash;

import android.content.Context;
import android.view.ViewGroup;
import com.lorradex.data.SplashData;
import com.lorradex.host.AdHost;
import com.lorradex.model.AdInfo;

/** Shows nothing: any splash data ends the splash at once, so the host goes on. */
public class DefaultSplashDelegate implements SplashDelegate {
    @Override
    public void bindLoader(AdHost loader) {}

    @Override
    public void showAd(Context context, ViewGroup container, AdInfo info) {}

    @Override
    public void dispatchData(SplashData data, SplashAdView.SplashAdListener listener) {
        if (listener != null) listener.onDismiss();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {}

    @Override
    public void destroy() {}
}
