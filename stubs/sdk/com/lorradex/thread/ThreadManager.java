// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.thread;

import android.os.Handler;
import android.os.Looper;

public final class ThreadManager {
    private static Handler handler;

    private ThreadManager() {}

    /** The SDK's UI handler, on the main looper. */
    public static synchronized Handler getHandler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }
}
