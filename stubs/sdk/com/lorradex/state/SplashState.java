// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.state;

public final class SplashState {
    private SplashState() {}

    /** Set while a playable ad still runs, so the splash teardown waits for it. */
    public static boolean pending;
}
