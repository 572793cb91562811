/*
 * Holds an optional SplashLifecycleCallback and relays release, events and forwarded clicks to it,
 * but only when SdkInfo.versionCode is at least 4700; on older versions every call is a no-op.
 */
package com.lorradex.splash;

import com.lorradex.callback.SplashLifecycleCallback;
import com.lorradex.core.SdkInfo;
import com.lorradex.event.AdEvent;

public class SplashCallbackHolder {

    private SplashLifecycleCallback callback;

    public void setCallback(SplashLifecycleCallback callback) {
        this.callback = callback;
    }

    public void release() {
        if (SdkInfo.versionCode >= 4700) {
            if (callback != null) {
                callback.onRelease();
                // Cleared after onRelease so a second release does nothing.
                callback = null;
            }
        }
    }

    public void dispatchEvent(AdEvent event) {
        if (SdkInfo.versionCode >= 4700) {
            if (callback != null) callback.onEvent(event);
        }
    }

    public void forward() {
        if (SdkInfo.versionCode >= 4700) {
            if (callback != null) callback.onForward();
        }
    }

    public boolean isEmpty() {
        if (SdkInfo.versionCode >= 4700) {
            // Below 4700 the holder reports empty even when a callback was set.
            return callback == null;
        }
        return true;
    }
}
