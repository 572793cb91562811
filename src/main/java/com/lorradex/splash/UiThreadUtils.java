/*
 * Chooses how a Runnable runs based on the value 8 in SdkConfig's flags. With that bit set, work
 * runs on the ThreadManager handler's thread, inline if already there. With it clear, work goes to
 * UiExecutor or runs inline.
 */
package com.lorradex.splash;

import android.os.Looper;

public class UiThreadUtils {

    public static boolean isUiAllowed() {
        return (com.lorradex.config.SdkConfig.getInstance().getFlags() & 8) == 8;
    }

    public static void runOnUiThread(Runnable r) {
        if (isUiAllowed()) {
            if (Looper.myLooper() == com.lorradex.thread.ThreadManager.getHandler().getLooper()) {
                r.run();
            } else {
                com.lorradex.thread.ThreadManager.getHandler().post(r);
            }
        } else {
            com.lorradex.ui.UiExecutor.execute(r);
        }
    }

    public static void runOnUiThreadDeferred(Runnable r) {
        // Unlike runOnUiThread, a clear bit runs the task on the caller's thread rather than
        // through UiExecutor.
        if (!isUiAllowed() || Looper.myLooper() == com.lorradex.thread.ThreadManager.getHandler().getLooper()) {
            r.run();
        } else {
            com.lorradex.thread.ThreadManager.getHandler().post(r);
        }
    }

    /**
     * With the bit set, the task runs on the calling thread without any thread check.
     */
    public static void runImmediate(Runnable r) {
        if (isUiAllowed()) {
            r.run();
        } else {
            com.lorradex.ui.UiExecutor.execute(r);
        }
    }
}
