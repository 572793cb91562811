// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.lifecycle;

public interface FinishListener {
    void onFinish();
}
