// Stand-in for the Taku (AnyThink) ad SDK, which is not served on Maven Central: no ads are served.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import com.anythink.core.api.AdError;

/** Splash ad loader: every load ends in a no-fill error, delivered on the main thread; nothing is ever ready to show. */
public class ATSplashAd {
    private ATSplashAdListener listener;

    public ATSplashAd(Context context, String placementId, ATSplashAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // A destroyed ad reports nothing.
            if (listener != null) listener.onNoAdError(new AdError(AdError.NO_FILL, "no fill (stand-in SDK serves no ads)"));
        });
    }

    public boolean isAdReady() {
        return false;
    }

    public void show(Activity activity, ViewGroup container) {}

    public void onDestory() {
        listener = null;
    }
}
