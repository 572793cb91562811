package com.dormerex.NewTuner

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.appDataStore
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper

/**
 * Writes the app's preferences from a test without blocking the main looper: DataStore runs each
 * queued edit's transform in its caller's context, and the app's coroutines call from the main
 * looper, so a test blocked there waiting for its own edit would wait forever behind one of them.
 * With no [transform], it lets the app's pending writes finish before a test ends: Robolectric
 * resets the main looper between tests, and a write whose transform was still queued there never
 * finishes, so the store (one per JVM) never takes the next write. A write the app starts after
 * this call is the test's to wait for.
 */
fun settleAppDataStore(ctx: Context, transform: (MutablePreferences) -> Unit = {}) {
    val done = CountDownLatch(1)
    Thread { runBlocking { ctx.appDataStore.edit(transform) }; done.countDown() }.start()
    val end = System.currentTimeMillis() + 10_000
    while (done.count > 0) {
        assertTrue("the preferences store did not answer", System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
}
