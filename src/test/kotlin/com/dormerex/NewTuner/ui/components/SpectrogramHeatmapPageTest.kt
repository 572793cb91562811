package com.dormerex.NewTuner.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.MainActivity
import com.dormerex.NewTuner.R
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.settleAppDataStore
import com.dormerex.NewTuner.ui.settings.standIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The heatmap tuner style, chosen in settings and drawn from MainActivity with real text widths. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpectrogramHeatmapPageTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun hasText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theHeatmapDrawsItsFrequencyLabelsInLargeText() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        RuntimeEnvironment.setFontScale(2f)
        standIn
        settleAppDataStore(ctx) { it.clear(); it[PrefKeys.LEGAL_CONFIRMED_VERSION] = 1 }
        shadowOf(ctx.packageManager).setApplicationIcon(ctx.packageName, ctx.getDrawable(R.drawable.ic_launcher))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(30_000) { hasText("标准调弦") }
        compose.onNodeWithText("设置").performClick()
        compose.waitUntil(10_000) { hasText("外观模式") }
        compose.onNodeWithTag("settings_list").performScrollToNode(androidx.compose.ui.test.hasText("调音器样式"))
        compose.onNodeWithText("调音器样式").performClick()
        compose.onNodeWithText("时-频热力图").performClick()
        compose.waitUntil(5_000) {
            ShadowLooper.idleMainLooper()
            runBlocking { ctx.appDataStore.data.first()[PrefKeys.TUNER_MID_STYLE] } == "HEATMAP"
        }
        // The heatmap redraws every frame: the clock is stepped by hand from here.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("调音器").performClick()
        compose.mainClock.advanceTimeBy(2_000)
        assertTrue(hasText("FFT精度：") && !hasText("标准调弦"))
        // Drawing the tuner tab draws the heatmap's label pane, whose labels are wider than it.
        scenario.onActivity { val v = it.window.decorView; v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888))) }
    }
}
