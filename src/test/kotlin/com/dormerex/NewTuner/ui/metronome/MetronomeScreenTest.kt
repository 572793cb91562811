/*
 * Drives the metronome page through Compose in a Robolectric activity. Each test builds a
 * MetronomeViewModel, sets MetronomeScreen as the content, clicks by visible text, and then waits
 * for the view model's state or MetronomeBgPlayback to change. Most tests first clear the
 * DataStore and turn background play off, so playback is local unless the test turns it on.
 * Covered flows are the bpm button, time signature and subdivision dialogs, saving a playlist,
 * auto-rhythm raising bpm after a bar, playback going on after the activity stops, and
 * export/import through the document pickers. The store is settled after each test.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import com.dormerex.NewTuner.data.PrefKeys
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import android.os.Looper
import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import com.dormerex.NewTuner.settleAppDataStore
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The metronome page: bpm button, time-signature dialog, playlists, subdivision and auto-rhythm dialogs, background play, playlist export/import. */
@RunWith(RobolectricTestRunner::class)
class MetronomeScreenTest {
    /**
     * An empty rule: the tests build their own activity with Robolectric and attach Compose
     * content through setContent.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun settle() = settleAppDataStore(app)

    /**
     * Polls for up to 5 s, idling the main looper and sleeping 10 ms each turn. It then waits for
     * Compose to go idle and asserts the condition once, so a timeout fails only at that last
     * check.
     */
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
        // From a cleared store the bpm starts at 120, as the label in the export test also shows,
        // so one press of + must give 121.
        settleAppDataStore(app) { it.clear() }
        val vm = MetronomeViewModel(app)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { MetronomeScreen(vm) }
        rule.onNodeWithText("+").performClick()
        waitFor { vm.uiState.value.bpm == 121 }
        rule.onNodeWithText("121").assertExists()

        // The dialog is opened and confirmed unchanged, so the saved playlist below still reads
        // 4/4.
        rule.onNodeWithText("4/4").performClick()
        rule.onNodeWithText("Time Signature").assertExists()
        rule.onNodeWithText("OK").performClick()

        rule.onNodeWithText("保存为歌单").performClick()
        // The save dialog's only text field is found by its set-text action.
        rule.onNode(hasSetTextAction()).performTextInput("Etude")
        rule.onNodeWithText("确定").performClick()
        waitFor { vm.playlistState.value.items.any { it.name == "Etude" } }
        // A playlist row reads name · bpm BPM · numerator/denominator.
        rule.onNodeWithText("Etude · 121 BPM · 4/4").assertExists()
    }

    /**
     * Clears the store and turns background play off before the view model is built, so it reads
     * those values at start.
     */
    private fun page(): MetronomeViewModel {
        settleAppDataStore(app) { it.clear(); it[PrefKeys.METRONOME_BG_PLAY_ENABLED] = false }
        val vm = MetronomeViewModel(app)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { MetronomeScreen(vm) }
        return vm
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    fun subdivisionChosenInItsDialogReachesThePlaybackConfig() {
        val vm = page()
        rule.onNodeWithText("细分 · 无").performClick()
        rule.onNodeWithText("三连音").performClick()
        rule.onNodeWithText("确定").performClick()
        // toPlaybackConfig is a member extension of the view model, so it is called inside
        // with(vm).
        waitFor { with(vm) { vm.uiState.value.toPlaybackConfig() }.subdivision == MetronomeViewModel.BeatSubdivision.DIV3 }
        rule.onNodeWithText("细分 · 三连音").assertExists()
    }

    @Test
    fun autoRhythmEnabledInItsDialogRaisesTheBpmAfterTheSetBars() {
        val vm = page()
        vm.updateBpm(200)
        waitFor { vm.uiState.value.bpm == 200 }
        rule.onNodeWithText("自动节奏 · OFF").performClick()
        rule.onNodeWithText("启用").performClick()
        rule.onNodeWithText("按小节").performClick()
        // Each field is found by its label plus a set-text action, and its whole content is
        // replaced rather than appended to.
        rule.onNode(hasSetTextAction() and hasText("每次变化 (BPM)")).performTextReplacement("10")
        rule.onNode(hasSetTextAction() and hasText("每几小节")).performTextReplacement("1")
        rule.onNodeWithText("确定").performClick()
        // The dialog's values reach the state only after the store write, so both fields are
        // awaited before play is pressed.
        waitFor { vm.uiState.value.autoEnabled && vm.uiState.value.autoEveryBars == 1 }
        rule.onNodeWithText("▶").performClick()
        // One bar at 200 bpm in 4/4 is 1.2 s; after it the bpm steps up by 10.
        waitFor { vm.uiState.value.bpm == 210 }
        // Stops explicitly so the player does not keep running into the next test.
        vm.stopPlayback("test")
        // The stop's counter write lands before the test ends (see MetronomeTest).
        waitFor { runBlocking { app.appDataStore.data.first() }[PrefKeys.METRONOME_COUNT_TIME_MS] != null }
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    fun backgroundPlayTurnedOnKeepsPlayingWhenThePageStops() {
        // Background play starts off here and is turned on through the page's own switch below.
        settleAppDataStore(app) { it.clear(); it[PrefKeys.METRONOME_BG_PLAY_ENABLED] = false }
        val vm = MetronomeViewModel(app)
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent { MetronomeScreen(vm) }
        rule.onNodeWithText("后台播放").performClick()
        waitFor { vm.uiState.value.bgPlayEnabled }
        // At 400 bpm a 4/4 bar is 4 × 150 ms = 600 ms, so two more bars fit well inside the 5 s
        // wait.
        vm.updateBpm(400)
        rule.onNodeWithText("▶").performClick()
        waitFor { MetronomeBgPlayback.state.value.isPlaying }
        // The bar counter must keep moving after the activity is paused and stopped, and the view
        // model must still report playing.
        controller.pause().stop()
        val bar = MetronomeBgPlayback.state.value.bar1Based
        waitFor { MetronomeBgPlayback.state.value.bar1Based >= bar + 2 }
        assertTrue(vm.uiState.value.isPlaying)
        // Playback is on, so the toggle stops it, and the background state must go to not playing.
        vm.togglePlayback()
        waitFor { !MetronomeBgPlayback.state.value.isPlaying }
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    fun selectedPlaylistExportedAndImportedThroughTheDocumentPickers() {
        settleAppDataStore(app) { it.clear(); it[PrefKeys.METRONOME_BG_PLAY_ENABLED] = false }
        val vm = MetronomeViewModel(app)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { MetronomeScreen(vm) }
        // Saved with the default 120 bpm in 4/4, which gives the row label clicked next.
        vm.saveCurrentToPlaylist("Etude")
        waitFor { vm.playlistState.value.items.any { it.name == "Etude" } }
        rule.onNodeWithText("Etude · 120 BPM · 4/4").performClick()
        waitFor { vm.playlistState.value.selectedId != null }

        // The user picks where to save, then picks that file to import it back.
        val doc = Uri.parse("content://docs/etude.json")
        val saved = ByteArrayOutputStream()
        // Bytes the app writes to this URI are captured in saved.
        shadowOf(app.contentResolver).registerOutputStream(doc, saved)
        rule.onNodeWithText("导出").performClick()
        // Export must launch a create-document picker; the test answers it with RESULT_OK and the
        // URI, as a user choosing a file would.
        val create = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(doc))
        waitFor { saved.toString().contains("Etude") }

        // The import reads back exactly the bytes the export wrote.
        shadowOf(app.contentResolver).registerInputStream(doc, ByteArrayInputStream(saved.toByteArray()))
        rule.onNodeWithText("导入").performClick()
        val open = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, Intent().setData(doc))
        // Importing adds a second playlist named Etude instead of replacing the first.
        waitFor { vm.playlistState.value.items.count { it.name == "Etude" } == 2 }
    }
}
