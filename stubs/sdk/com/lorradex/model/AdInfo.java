// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.model;

/** An ad slot's configuration; the stand-in has no adapter type or layer set. */
public class AdInfo {
    public int getAdapterType() {
        return 0;
    }

    public int getLayerTag() {
        return 0;
    }
}
