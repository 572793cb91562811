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
        assertEquals(440, prefs.getInt(PrefKeys.A4_HZ, 440))
        prefs.put(PrefKeys.NOTATION, "SOLFEGE")
        assertEquals("SOLFEGE", prefs.getString(PrefKeys.NOTATION, "EN"))
    }
}
