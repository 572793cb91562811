// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.interaction;

import android.view.View;
import com.lorradex.adapter.AdAdapter;
import com.lorradex.splash.SplashAdView;

/** Would route clicks on a shown ad; with no ad shown, no click is ever reported. */
public class InteractionComponent {
    public void setSplashView(SplashAdView view) {}

    public void setAdapter(AdAdapter adapter) {}

    public void setClickListener(ClickListener listener) {}

    public interface ClickListener {
        void onClick(View view, int style);
    }
}
