// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.playable;

import com.lorradex.adapter.AdAdapter;
import com.lorradex.lifecycle.FinishListener;

public interface PlayableAdAdapter extends AdAdapter {
    Controller getController();

    interface Controller {
        void setOnFinishListener(FinishListener listener);
    }
}
