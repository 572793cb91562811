// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.config;

public final class SdkConfig {
    /** Bit 8: callbacks may run on the SDK's own UI handler. */
    public static final int FLAG_UI_HANDLER = 8;

    private static final SdkConfig INSTANCE = new SdkConfig();

    private SdkConfig() {}

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    public int getFlags() {
        return FLAG_UI_HANDLER;
    }
}
