package com.dormerex.NewTuner.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dormerex.NewTuner.awaitStored
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.hasText
import com.dormerex.NewTuner.launchMainActivity
import com.dormerex.NewTuner.openSettingsAt
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The heatmap tuner style, chosen in settings and drawn from MainActivity with real text widths. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpectrogramHeatmapPageTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theHeatmapDrawsItsFrequencyLabelsInLargeText() {
        RuntimeEnvironment.setFontScale(2f)
        val scenario = launchMainActivity { it[PrefKeys.LEGAL_CONFIRMED_VERSION] = 1 }
        compose.waitUntil(30_000) { compose.hasText("标准调弦") }
        compose.openSettingsAt("调音器样式")
        compose.onNodeWithText("调音器样式").performClick()
        compose.onNodeWithText("时-频热力图").performClick()
        compose.awaitStored { it[PrefKeys.TUNER_MID_STYLE] == "HEATMAP" }
        // The heatmap redraws every frame: the clock is stepped by hand from here.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("调音器").performClick()
        compose.mainClock.advanceTimeBy(2_000)
        assertTrue(compose.hasText("FFT精度：") && !compose.hasText("标准调弦"))
        // Drawing the tuner tab draws the heatmap's label pane, whose labels are wider than it.
        scenario.onActivity { val v = it.window.decorView; v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888))) }
    }
}
