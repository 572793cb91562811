// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.ui;

import com.lorradex.thread.ThreadManager;

public final class UiExecutor {
    private UiExecutor() {}

    /** Runs the task on the main thread, always posted. */
    public static void execute(Runnable r) {
        ThreadManager.getHandler().post(r);
    }
}
