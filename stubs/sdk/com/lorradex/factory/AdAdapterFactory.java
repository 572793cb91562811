// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.factory;

import android.content.Context;
import com.lorradex.adapter.AdAdapter;
import com.lorradex.model.AdInfo;

public final class AdAdapterFactory {
    private AdAdapterFactory() {}

    /** No ad network is bundled, so there is never an adapter. */
    public static AdAdapter create(Context context, AdInfo info, String posId) {
        return null;
    }
}
