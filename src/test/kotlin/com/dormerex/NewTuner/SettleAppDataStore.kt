package com.dormerex.NewTuner

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.appDataStore
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/**
 * Lets the app's pending preference writes finish before a test ends. DataStore runs an edit's
 * transform in its caller's context; for the app's coroutines that is the main looper, whose queue
 * Robolectric drops between tests, which would leave the JVM-wide store waiting on that transform.
 */
fun settleAppDataStore(ctx: Context) {
    val done = CountDownLatch(1)
    Thread { runBlocking { ctx.appDataStore.edit { } }; done.countDown() }.start()
    val end = System.currentTimeMillis() + 5_000
    while (done.count > 0 && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
}
