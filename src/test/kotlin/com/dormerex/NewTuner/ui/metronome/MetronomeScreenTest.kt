package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.runBlocking
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The metronome page: bpm button, time-signature dialog, and saving a playlist through the name dialog. */
@RunWith(RobolectricTestRunner::class)
class MetronomeScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        rule.waitForIdle()
        assertTrue(cond())
    }

    @Test
    fun bpmTimeSignatureAndPlaylistFromThePage() {
        runBlocking<Unit> { app.appDataStore.edit { it.clear() } }
        val vm = MetronomeViewModel(app)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { MetronomeScreen(vm) }
        rule.onNodeWithText("+").performClick()
        waitFor { vm.uiState.value.bpm == 121 }
        rule.onNodeWithText("121").assertExists()

        rule.onNodeWithText("4/4").performClick()
        rule.onNodeWithText("Time Signature").assertExists()
        rule.onNodeWithText("OK").performClick()

        rule.onNodeWithText("保存为歌单").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Etude")
        rule.onNodeWithText("确定").performClick()
        waitFor { vm.playlistState.value.items.any { it.name == "Etude" } }
        rule.onNodeWithText("Etude · 121 BPM · 4/4").assertExists()
    }
}
