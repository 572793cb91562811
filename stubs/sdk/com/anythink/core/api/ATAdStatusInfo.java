// Stand-in for the Taku (AnyThink) ad SDK, which is not served on Maven Central: no ads are served.
package com.anythink.core.api;

public class ATAdStatusInfo {
    private final boolean ready;

    public ATAdStatusInfo(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public String toString() {
        return "ATAdStatusInfo{ready=" + ready + "}";
    }
}
