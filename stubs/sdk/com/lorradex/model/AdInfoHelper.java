// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.model;

public final class AdInfoHelper {
    private AdInfoHelper() {}

    public static void prepare(AdInfo info) {}

    public static boolean isDelegateSupported(AdInfo info) {
        return false;
    }
}
