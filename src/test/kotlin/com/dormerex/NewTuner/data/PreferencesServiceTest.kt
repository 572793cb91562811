/*
 * Checks that an Int and a String written through PreferencesService.get(ctx).put are read back by
 * getInt and getString. The stored values must win over the defaults 440 and EN given to those
 * calls.
 */
package com.dormerex.NewTuner.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesServiceTest {
    @Test
    fun settingSavedThroughTheAppDataStoreIsReadBack() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val prefs = PreferencesService.get(ctx)
        prefs.put(PrefKeys.A4_HZ, 436)
        prefs.put(PrefKeys.NOTATION, "SOLFEGE")
        assertEquals(436, prefs.getInt(PrefKeys.A4_HZ, 440))
        assertEquals("SOLFEGE", prefs.getString(PrefKeys.NOTATION, "EN"))
    }
}
