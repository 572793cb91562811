/*
 * Tests the welcome splash ad manager's callbacks and the rules that decide whether to request an
 * ad at all. Each callback appends a label to events, so a test can check the exact order of the
 * loaded, dismiss and failed reports. Preferences are cleared before every test, so launch count,
 * last impression time and VIP level all start empty.
 */
package com.dormerex.NewTuner.ad

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Welcome splash ad through the stand-in SDK (no fill) and the request policy. */
@RunWith(RobolectricTestRunner::class)
class WelcomeSplashAdTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val events = mutableListOf<String>()

    /**
     * Blocks until the clear has been written, so the policy checks begin from an empty store.
     */
    @Before
    fun clearPrefs() = runBlocking<Unit> { app.appDataStore.edit { it.clear() } }

    private fun manager() =
        WelcomeSplashAdManager(app, "placement", MainScope(), { events += "loaded=$it" }, { events += "dismiss" }, { events += "failed" })

    @Test
    fun noFillReportsFailureSoTheWelcomePageGoesOn() = runBlocking<Unit> {
        // Puts the app past its first launch before loading.
        app.appDataStore.edit { it[PrefKeys.WELCOME_LAUNCH_COUNT] = 3 }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // loadAndShow returns true right away. The no-fill outcome is only reported once the main
        // looper runs.
        assertTrue(manager().loadAndShow(app, activity))
        shadowOf(Looper.getMainLooper()).idle()
        // No fill reports loaded=false and then failed, with no dismiss.
        assertEquals(listOf("loaded=false", "failed"), events)
    }

    @Test
    fun destroyedManagerReportsNothing() = runBlocking<Unit> {
        app.appDataStore.edit { it[PrefKeys.WELCOME_LAUNCH_COUNT] = 3 }
        val m = manager()
        assertTrue(m.loadAndShow(app, Robolectric.buildActivity(Activity::class.java).setup().get()))
        // Destroying the manager before the looper runs must drop the pending results, so nothing
        // is recorded.
        m.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun policySkipsFirstLaunchRecentImpressionAndVip() = runBlocking<Unit> {
        // The first call is refused as a first launch, and the second is allowed, so each call
        // itself must count a launch.
        assertFalse(WelcomeAdPolicy.shouldRequestAd(app))
        assertTrue(WelcomeAdPolicy.shouldRequestAd(app))
        WelcomeAdPolicy.recordImpression(app)
        // An impression recorded just now blocks the next request.
        assertFalse(WelcomeAdPolicy.shouldRequestAd(app))
        app.appDataStore.edit {
            it.remove(PrefKeys.WELCOME_AD_LAST_IMPRESSION_MS)
            it[PrefKeys.VIP_LEVEL] = 9
        }
        // With the impression cleared, VIP level 9 alone still blocks the request.
        assertFalse(WelcomeAdPolicy.shouldRequestAd(app))
    }
}
