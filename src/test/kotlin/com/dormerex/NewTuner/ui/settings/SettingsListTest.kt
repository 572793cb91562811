/*
 * Drives the settings UI in Compose under Robolectric with the real app data store. The first test
 * hosts SettingsListPage inside the app theme and a two-route NavHost. It checks that appearance,
 * accent and transpose choices are written to storage and that the theme's composition locals
 * follow them. The other tests open SettingsSplitShell at a list entry through openShellAt and
 * cover the notation page, the exit controller and the temperament editor. Stored values are
 * written off the main thread, so checks on them poll with waitUntil before reading.
 * settleAppDataStore runs after each test.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.ui.theme.DarkAppPalette
import com.dormerex.NewTuner.ui.theme.LocalAccentColor
import com.dormerex.NewTuner.ui.theme.LocalAppPalette
import com.dormerex.NewTuner.ui.theme.NewTunerTheme
import com.dormerex.NewTuner.ui.theme.ProvideAccentColor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import com.dormerex.NewTuner.settleAppDataStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings list inside the app theme: appearance and accent are stored and the theme follows; an entry opens its page. */
@RunWith(RobolectricTestRunner::class)
class SettingsListTest {
    /**
     * Hosts a plain ComponentActivity, whose back dispatcher the tests use to leave a page.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun settle() = settleAppDataStore(app)

    /** The settings shell as the settings tab shows it, opened at the list's [entry]. */
    private fun openShellAt(entry: String, exit: SettingsExitController? = null) {
        // Evaluates standIn before the shell composes, because the shell's account header reads
        // it.
        standIn // the shell's account header reads the keystore stand-in
        rule.setContent { SettingsSplitShell(vm = SettingsViewModel(app), onNavigateBack = {}, exitController = exit, prefsDataStore = app.appDataStore) }
        // Scrolls the tagged list until the entry is shown, then clicks it by its text.
        rule.onNodeWithTag("settings_list").performScrollToNode(hasText(entry))
        rule.onNodeWithText(entry).performClick()
    }

    @Test
    fun appearanceAndAccentTakeEffectAndAPageOpensAndCloses() {
        val vm = SettingsViewModel(app)
        // Both are set from inside composition, so the test can read which palette and accent the
        // theme actually applied.
        var dark = false
        var accent = Color.Unspecified
        rule.setContent {
            val st by vm.ui.collectAsState()
            // As MainActivity does: the appearance label picks the palette, the accent wraps the theme.
            ProvideAccentColor(st.accentColor) {
                NewTunerTheme(st.appearanceLabel == "深色模式") {
                    dark = LocalAppPalette.current == DarkAppPalette
                    accent = LocalAccentColor.current
                    val nav = rememberNavController()
                    NavHost(nav, "list") {
                        composable("list") {
                            // Only the notation entry's callback navigates; every other callback
                            // is a no-op.
                            SettingsListPage(vm, false, { nav.navigate("Notation") }, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
                                false, false, 0.dp)
                        }
                        composable("Notation") { Text("记法页") }
                    }
                }
            }
        }
        // Opens the appearance choices from the current label and then picks dark mode.
        rule.onNodeWithText("跟随系统").performClick()
        rule.onNodeWithText("深色模式").performClick()
        rule.onNodeWithTag("accent_海滨蓝").performClick()
        val repo = vm.repo
        // Both are saved off the main thread.
        rule.waitUntil(5_000) { runBlocking { repo.preload().appearanceLabel == "深色模式" && repo.readAccent().first == "海滨蓝" } }
        rule.waitForIdle()
        assertTrue(dark)
        // The chosen preset accent must reach LocalAccentColor as this colour.
        assertEquals(Color(0xFF3B82F6), accent)
        // A custom accent: the "+" swatch after the presets takes a hex colour.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performScrollToNode(hasText("+"))
        rule.onNodeWithText("+").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("#FF123456")
        rule.onNodeWithText("确定").performClick()
        // A custom accent is stored as the pair of the "更多..." label and the hex text typed in.
        rule.waitUntil(5_000) { runBlocking { repo.readAccent() } == ("更多..." to "#FF123456") }
        rule.waitForIdle()
        assertEquals(Color(0xFF123456), accent)
        // Transposing asks first; cancelled, nothing is stored.
        rule.onNodeWithTag("settings_list").performScrollToNode(hasText("移调"))
        // The first change to "D / 2" is cancelled at the warning. The second is confirmed, and
        // only then does TRANSPOSE_SEMITONES become 2.
        rule.onNodeWithText("C / 0").performClick()
        rule.onNodeWithText("D / 2").performScrollTo().performClick()
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("C / 0").performClick()
        rule.onNodeWithText("D / 2").performScrollTo().performClick()
        rule.onNodeWithText("我知道了，继续").performClick()
        rule.waitUntil(5_000) { runBlocking { app.appDataStore.data.first()[PrefKeys.TRANSPOSE_SEMITONES] } == 2 }

        rule.onNodeWithTag("settings_list").performScrollToNode(hasText("音名记法"))
        rule.onNodeWithText("音名记法").performClick()
        rule.onNodeWithText("记法页").assertExists()
        // Back from the notation route returns to the list route.
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("音名记法").assertExists()
        rule.onNodeWithText("记法页").assertDoesNotExist()
    }

    @Test
    fun notationChangedThroughTheSettingsShellIsStored() {
        openShellAt("音名记法")
        // Picks a notation on the notation page. Its enum name "NE_SHARP" is what the store must
        // hold afterwards.
        rule.onNodeWithText("北欧（is）").performScrollTo().performClick()
        rule.waitForIdle()
        // Back from the detail page must bring the shell back to the list.
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("北欧（is）").assertDoesNotExist()
        rule.onNodeWithText("音名记法").assertExists()
        assertEquals("NE_SHARP", runBlocking { app.appDataStore.data.first()[PrefKeys.NOTATION] })
    }

    @Test
    fun exitRequestFromADetailPageIsGrantedAndTheShellReturnsToTheList() {
        val exit = SettingsExitController()
        openShellAt("音名记法", exit)
        rule.onNodeWithText("北欧（is）").assertExists()
        val granted = kotlinx.coroutines.CompletableDeferred<Boolean>()
        // requestExitTo suspends until the shell answers, so it runs on its own thread while
        // waitUntil keeps the UI running on the test thread.
        Thread { runBlocking { granted.complete(exit.requestExitTo(0)) } }.start()
        rule.waitUntil(5000) { granted.isCompleted }
        assertTrue(runBlocking { granted.await() })
        rule.onNodeWithText("北欧（is）").assertDoesNotExist()
        rule.onNodeWithTag("settings_list").assertExists()
    }

    @Test
    fun theAboutListsNotationEntryOpensTheNotationPage() {
        openShellAt("关于")
        // The about page links to the notation page.
        rule.onNodeWithText("音名适配").performClick()
        rule.onNodeWithText("北欧（is）").assertExists()
    }

    @Test
    fun temperamentEditsStayUntilTheySaveAndASwitchOfModeDropsThem() {
        openShellAt("音律音分")
        rule.onNodeWithText("十二平均律").performClick()
        // Switching from equal temperament to fixed cents makes the offset fields editable, and
        // the test waits for them to appear.
        rule.onNodeWithText("固定音分").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Back with an entry out of range, saved from the dialog: the save fails and the page stays.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("150")
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Choosing save in the leave dialog fails on that entry, so the temperament page stays
        // open.
        rule.onNodeWithText("保存").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("音律类型").assertExists()
        // Switching to the other editable mode discards the edit, as its dialog says.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("5")
        rule.onNodeWithText("固定音分").performClick()
        rule.onNodeWithText("相对音分").performClick()
        rule.onNodeWithText("确定").performClick()
        rule.waitUntil(5_000) { runBlocking { TemperamentRepository(app).load() }.mode == "相对音分" }
        // Offset 0 reads "0", so the unsaved 5 was discarded, not stored.
        assertEquals("0", runBlocking { TemperamentRepository(app).load() }.offsets[0])
    }
}
