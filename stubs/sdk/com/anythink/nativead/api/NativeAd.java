// Stand-in for the Taku (AnyThink) ad SDK, which is not served on Maven Central: no ads are served.
package com.anythink.nativead.api;

import android.view.View;

/** A loaded native ad; the stand-in never fills one. */
public abstract class NativeAd {
    public abstract boolean isNativeExpress();

    public abstract void setNativeEventListener(ATNativeEventListener listener);

    public abstract void renderAdContainer(ATNativeAdView view, View selfRenderView);

    public abstract void prepare(ATNativeAdView view, ATNativePrepareInfo prepareInfo);

    public abstract void destory();
}
