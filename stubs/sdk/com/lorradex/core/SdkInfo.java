// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.core;

public final class SdkInfo {
    private SdkInfo() {}

    public static final int versionCode = 4700;
}
