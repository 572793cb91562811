// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.host;

import android.content.Context;
import com.lorradex.extra.ExtraComponent;
import com.lorradex.interaction.InteractionComponent;
import com.lorradex.model.AdInfo;
import java.util.HashMap;
import java.util.Map;

/** Holds the components of one ad request; no request is ever sent. */
public class AdHost {
    private final Map<Class<?>, Object> components = new HashMap<>();

    public AdHost(Context context, AdInfo info, String posId, int adType) {
        components.put(InteractionComponent.class, new InteractionComponent());
        components.put(ExtraComponent.class, new ExtraComponent());
    }

    public <T> T getComponent(Class<T> type) {
        return type.cast(components.get(type));
    }
}
