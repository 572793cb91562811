// Stand-in for the Taku (AnyThink) ad SDK, which is not served on Maven Central: no ads are served.
package com.anythink.core.api;

public final class ATSDK {
    private ATSDK() {}

    /** 1 = personalized ads allowed, 2 = not allowed; nothing is personalized here. */
    public static void setPersonalizedAdStatus(int status) {}
}
