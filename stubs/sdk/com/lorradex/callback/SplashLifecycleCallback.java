// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.callback;

import com.lorradex.event.AdEvent;

public interface SplashLifecycleCallback {
    void onEvent(AdEvent event);

    void onForward();

    void onRelease();
}
