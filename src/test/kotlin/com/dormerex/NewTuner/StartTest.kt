/*
 * Drives the whole app under Robolectric: start-up, the consent gate, the settings list and the
 * tuner. launchMainActivity clears the preferences and pre-fills them before each launch. Each
 * test then waits on visible text, changes a setting through the UI, waits for awaitStored to see
 * the change persisted, and checks how the tuner reacts. Audio input is a sine wave fed to the
 * shadow AudioRecord, and audio output is captured from the shadow AudioTrack and measured by its
 * zero crossings.
 */
package com.dormerex.NewTuner

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.Preferences
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.ui.settings.standIn
import com.dormerex.standin.finishLegalPageLoad
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** Launches MainActivity on a fresh app DataStore, pre-filled by [prefs]. */
internal fun launchMainActivity(prefs: (androidx.datastore.preferences.core.MutablePreferences) -> Unit = {}): ActivityScenario<MainActivity> {
    val ctx: Context = ApplicationProvider.getApplicationContext()
    standIn // the app's servers and trusted-time sites point at the local stand-in
    // Clearing first means each launch starts from what prefs sets and nothing else, whatever an
    // earlier test in the same JVM stored.
    settleAppDataStore(ctx) { it.clear(); prefs(it) }
    // A device's launcher has the app icon, which the welcome header draws.
    shadowOf(ctx.packageManager).setApplicationIcon(ctx.packageName, ctx.getDrawable(R.drawable.ic_launcher))
    // Launched only after the store has settled, so the activity sees the pre-filled values.
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * True when at least one node shows exactly this text. Unlike onNodeWithText, it neither fails on
 * no match nor on several matches.
 */
internal fun ComposeTestRule.hasText(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** From the tab bar: 设置, then the list scrolled to [entry]. */
internal fun ComposeTestRule.openSettingsAt(entry: String) {
    onNodeWithText("设置").performClick()
    // The settings screen counts as open once 外观模式 shows. The list is then scrolled until a node
    // with entry is composed, so it can be clicked.
    waitUntil(10_000) { hasText("外观模式") }
    onNodeWithTag("settings_list").performScrollToNode(androidx.compose.ui.test.hasText(entry))
}

/** Waits until the stored preferences pass [check]; the app's writes resume on the main looper. */
internal fun ComposeTestRule.awaitStored(check: (Preferences) -> Boolean) = waitUntil(5_000) {
    // Idling first lets a write that resumed on the main looper complete. Each poll then reads the
    // latest snapshot with first().
    ShadowLooper.idleMainLooper()
    check(runBlocking { ApplicationProvider.getApplicationContext<Context>().appDataStore.data.first() })
}

/** The app's start: MainActivity -> welcome (legal consent gate) -> tuner main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartTest {
    /**
     * The rule starts no activity of its own; ActivityScenario in launchMainActivity supplies it.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Runs after every test, so a write the app left queued on the main looper finishes before
     * Robolectric resets the looper.
     */
    @After fun settle() = settleAppDataStore(ctx)

    private fun hasText(text: String) = compose.hasText(text)

    @Test
    fun acceptingTheConsentGateOpensTheTuner() {
        launchMainActivity()
        // 不同意 showing means the consent gate is up.
        compose.waitUntil(20_000) { hasText("不同意") }
        finishLegalPageLoad(compose, "NewTuner 用户协议")
        // The accept button is awaited only after the legal page has been finished.
        compose.waitUntil(5_000) { hasText("同意并继续") }
        compose.onNodeWithText("同意并继续").performClick()
        // The main screen counts as reached once 节拍器 shows.
        compose.waitUntil(30_000) { hasText("节拍器") }
        assertTrue(hasText("调音器") && hasText("设置"))
        // The local legal files (assets/legal, version 1) were the fallback and are now confirmed.
        assertEquals(1, runBlocking { ctx.appDataStore.data.first()[PrefKeys.LEGAL_CONFIRMED_VERSION] })
    }

    @Test
    fun decliningTheConsentGateClosesTheApp() {
        lateinit var activity: MainActivity
        launchMainActivity().onActivity { activity = it }
        compose.waitUntil(20_000) { hasText("不同意") }
        compose.onNodeWithText("不同意").performClick()
        // Waits for isFinishing rather than destruction, which is enough to show that declining
        // closes the app.
        compose.waitUntil(5_000) { activity.isFinishing }
        // Declining must leave the confirmed version unset.
        assertEquals(null, runBlocking { ctx.appDataStore.data.first()[PrefKeys.LEGAL_CONFIRMED_VERSION] })
    }

    @Test
    fun theSettingsTabOpensTheSettingsList() {
        // Storing version 1 as confirmed skips the gate, as anAlreadyConfirmedVersionSkipsTheGate
        // checks.
        launchMainActivity { it[PrefKeys.LEGAL_CONFIRMED_VERSION] = 1 }
        compose.waitUntil(30_000) { hasText("设置") }
        compose.onNodeWithText("设置").performClick()
        // The account header reads ProfileStore (EncryptedSharedPreferences over the keystore stand-in).
        compose.waitUntil(10_000) { hasText("登录 / 注册") && hasText("外观模式") }
    }

    @Test
    fun theTunerStyleChosenInSettingsChangesTheTunerTab() {
        launchMainActivity { it[PrefKeys.LEGAL_CONFIRMED_VERSION] = 1 }
        // 标准调弦 is the text these tests use to tell that the tuner shows its default instrument
        // guide.
        compose.waitUntil(30_000) { hasText("标准调弦") }
        compose.openSettingsAt("调音器样式")
        compose.onNodeWithText("调音器样式").performClick()
        // Each choice is stored under the key the tuner reads.
        compose.onNodeWithText("频谱显示").performClick()
        compose.onNodeWithText("滚动大音名").performClick()
        // Waits until both choices are persisted, compared by their stored strings SPECTRUM and
        // TICKER.
        compose.awaitStored { it[PrefKeys.TUNER_MID_STYLE] == "SPECTRUM" && it[PrefKeys.TUNER_TOP_STYLE] == "TICKER" }
        // The spectrum redraws every frame: the clock is stepped by hand from here.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("调音器").performClick()
        // Two seconds of stepped clock give the tuner tab time to compose before the texts are
        // checked.
        compose.mainClock.advanceTimeBy(2_000)
        // The spectrum chart with its controls replaces the instrument guide; the ticker shows the twelve notes.
        assertTrue(hasText("FFT精度：") && !hasText("标准调弦"))
        assertTrue(hasText("C♯") && hasText("B♭"))
    }

    @Test
    fun landscapeModeLocksTheTunerToLandscape() {
        lateinit var activity: MainActivity
        launchMainActivity { it[PrefKeys.LEGAL_CONFIRMED_VERSION] = 1 }.onActivity { activity = it }
        compose.waitUntil(30_000) { hasText("标准调弦") }
        // Each switch reopens settings, toggles 横屏模式, waits for the stored flag to match on, and
        // returns to the tuner tab.
        fun switchLandscape(on: Boolean) {
            compose.openSettingsAt("横屏模式")
            compose.onNodeWithText("横屏模式").performClick()
            compose.awaitStored { it[PrefKeys.TUNER_LANDSCAPE_ENABLED] == on }
            compose.onNodeWithText("调音器").performClick()
        }
        switchLandscape(true)
        // Sensor landscape is expected while the setting is on.
        compose.waitUntil(5_000) { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
        switchLandscape(false)
        // The guide text must show again before the orientation is read and expected to be
        // portrait.
        compose.waitUntil(5_000) { hasText("标准调弦") }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun theA4ChosenInSettingsTunesTheTuner() {
        // phase and hz are shared with the source callback. Changing hz later therefore shifts the
        // tone without a jump in phase.
        var phase = 0.0
        var hz = 442.0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInFloatArray(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInFloats) {
                    audioData[offsetInFloats + i] = (0.5 * sin(phase)).toFloat()
                    // The phase step per sample at 48 kHz; for 442 Hz it is 2π·442/48000 ≈ 0.0579
                    // rad.
                    phase += 2 * PI * hz / 48_000
                }
                // Always fills the whole request, as a blocking read would.
                return sizeInFloats
            }
        })
        // Granted before launch so the app can open the recorder.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val scenario = launchMainActivity { it[PrefKeys.LEGAL_CONFIRMED_VERSION] = 1 }
        try {
            compose.waitUntil(30_000) { hasText("标准调弦") }
            compose.openSettingsAt("标准音 A4")
            compose.onNodeWithText("440 Hz").performClick()
            // performScrollTo brings 442 Hz into view in the choice list before clicking it.
            compose.onNodeWithText("442 Hz").performScrollTo().performClick()
            compose.awaitStored { it[PrefKeys.A4_HZ] == 442 }
            compose.onNodeWithText("调音器").performClick()
            // The status line under the note reads "<status>  <cents>¢".
            fun reading(): Pair<String, Float>? = compose.onAllNodes(androidx.compose.ui.test.hasText("¢", substring = true))
                .fetchSemanticsNodes().firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
                ?.split("  ")?.let { (status, cents) -> status to cents.removeSuffix("¢").toFloat() }
            // The title follows the note stabilizer a few frames after the reading.
            compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); reading()?.let { it.first == "音准完美" && abs(it.second) < 3f } == true && hasText("A") && hasText("4") }
            hz = 440.0 // 7.8 cents below 442 Hz
            // A reading within 3 cents of -7.8 with status 低了一点 shows the 442 Hz reference is in
            // use. With a 440 Hz reference the same tone would read near 0.
            compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); reading()?.let { it.first == "低了一点" && abs(it.second + 7.8f) < 3f } == true }
        } finally {
            scenario.close() // stops the tuner's microphone reader, which feeds the native analyser other tests use
            ShadowAudioRecord.clearSource()
        }
    }

    /**
     * From the tuner: 参考音, ▶, and the frequency of the first second written to an AudioTrack (16-bit mono,
     * the software engine's format), from its rising zero crossings; then ■, after which nothing more is written.
     */
    private fun playReferenceToneHz(): Float {
        // pcm and total are only touched while holding pcm's lock, because the listener writes
        // them while the test reads them.
        val pcm = java.io.ByteArrayOutputStream()
        var total = 0L
        // Keeps the first 96_000 bytes, which is one second of 16-bit mono at 48 kHz (48_000 × 2).
        // total counts every byte written, including bytes past that limit.
        val tap = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
            synchronized(pcm) { if (pcm.size() < 96_000) pcm.write(data); total += data.size }
        }
        ShadowAudioTrack.addAudioDataListener(tap)
        try {
            compose.onNodeWithText("调音器").performClick()
            compose.onNodeWithText("参考音").performClick()
            compose.onNodeWithText("▶").performClick()
            // Stops waiting as soon as one full second has been captured.
            compose.waitUntil(5_000) { synchronized(pcm) { pcm.size() >= 96_000 } }
            compose.onNodeWithText("■").performClick()
            // The tone counts as stopped once total stays the same across a 100 ms sleep.
            compose.waitUntil(5_000) { val before = synchronized(pcm) { total }; Thread.sleep(100); synchronized(pcm) { total } == before }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(tap)
        }
        val bytes = synchronized(pcm) { pcm.toByteArray() }
        // Decodes little-endian 16-bit samples: the low byte is masked to 0..255 and the high byte
        // keeps its sign. For example, bytes 0x00, 0xFF give -256.
        val samples = IntArray(bytes.size / 2) { (bytes[2 * it].toInt() and 0xFF) or (bytes[2 * it + 1].toInt() shl 8) }
        // Indices where the wave goes from negative to zero or above, one per period.
        val rising = (1 until samples.size).filter { samples[it - 1] < 0 && samples[it] >= 0 }
        // n crossings span n - 1 periods. For example, 441 crossings spread over 48_000 samples
        // give 440 × 48_000 / 48_000 = 440 Hz.
        return (rising.size - 1) * 48_000f / (rising.last() - rising.first())
    }

    @Test
    fun theWrittenPitchModeSoundsTheReferenceAtTheTransposedPitch() {
        // The software engine shows the tone on an AudioTrack.
        launchMainActivity { it[PrefKeys.LEGAL_CONFIRMED_VERSION] = 1; it[PrefKeys.REF_TONE_ENGINE] = "软解" }
        compose.waitUntil(30_000) { hasText("标准调弦") }
        compose.openSettingsAt("移调")
        compose.onNodeWithText("C / 0").performClick()
        compose.onNodeWithText("B♭ / -2").performScrollTo().performClick()
        // Picking a transposition brings up a notice that has to be acknowledged before
        // continuing.
        compose.onNodeWithText("我知道了，继续").performClick()
        compose.onNodeWithTag("settings_list").performScrollToNode(androidx.compose.ui.test.hasText("音高模式"))
        compose.onNodeWithText("固定音高").performClick()
        compose.onNodeWithText("参数音高").performClick()
        // The pitch mode is stored as the label 参数音高 itself, and the shift as -2. The expected 392
        // Hz is 440 × 2^(-2/12) ≈ 392.0.
        compose.awaitStored { it[PrefKeys.TRANSPOSE_SEMITONES] == -2 && it[PrefKeys.REF_PITCH_MODE] == "参数音高" }
        // Written A4 on a B♭ instrument sounds G4.
        assertEquals(392f, playReferenceToneHz(), 1f)
    }

    @Test
    fun theSoftwareEngineWritesTheReferenceToneToAnAudioTrack() {
        launchMainActivity { it[PrefKeys.LEGAL_CONFIRMED_VERSION] = 1 }
        compose.waitUntil(30_000) { hasText("标准调弦") }
        compose.openSettingsAt("发声引擎")
        compose.onNodeWithText("自动").performClick()
        compose.onNodeWithText("软解").performClick()
        // With every other setting cleared at launch, the expected tone is 440 Hz.
        compose.awaitStored { it[PrefKeys.REF_TONE_ENGINE] == "软解" }
        assertEquals(440f, playReferenceToneHz(), 1f)
    }

    @Test
    fun anAlreadyConfirmedVersionSkipsTheGate() {
        // With version 1 already confirmed, the main screen appears and 不同意 must not show.
        launchMainActivity { it[PrefKeys.LEGAL_CONFIRMED_VERSION] = 1 }
        compose.waitUntil(30_000) { hasText("节拍器") }
        assertTrue(!hasText("不同意"))
    }
}
