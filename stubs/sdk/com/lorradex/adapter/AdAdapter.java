// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.adapter;

import android.app.Activity;

public interface AdAdapter {
    void setListener(AdAdapterListener listener);

    void onAttach();

    void onAttachActivity(Activity activity);

    void onShow();

    void onDetach();
}
