// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import com.lorradex.model.AdInfo;
import java.util.Map;

/** An invisible view that reports when the ad slot is attached, detached, shown or hidden. */
public class EmptyView extends View {
    private Callback callback;

    public EmptyView(Context context, ViewGroup parent, int layerTag) {
        super(context);
    }

    public void bindAd(AdInfo info, String posId) {}

    public void setAdType(int type) {}

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (callback != null) callback.onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (callback != null) callback.onDetached();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (callback != null) callback.onShowStateChanged(visibility == VISIBLE);
    }

    public interface Callback {
        void onShowStateChanged(boolean show);

        void onAttached();

        void onDetached();

        void onViewEvent(View view, Map<String, Object> map);
    }
}
