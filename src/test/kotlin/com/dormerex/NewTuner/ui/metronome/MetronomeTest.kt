/*
 * Tests MetronomeViewModel and MetronomeAudioTrackPlayer in real time. Before each test the
 * DataStore is cleared with background play off, and after each test it is settled. Playback is
 * checked through the view model's bar and beat state, through the counter stored on stop, and
 * against the wall clock. The background path is checked through MetronomePlaybackService and
 * MetronomeBgPlayback, and the player directly through its callbacks. Tap tempo, the playlist life
 * cycle and the time-signature limits go through the view model. Most steps wait on state changes
 * with waitFor, because the player and DataStore work on their own threads.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.ui.metronome.MetronomeViewModel.BeatAccent
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import com.dormerex.NewTuner.settleAppDataStore
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Metronome jobs through [MetronomeViewModel]: local playback, tap tempo, playlists, time-signature limits. */
@RunWith(RobolectricTestRunner::class)
class MetronomeTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun settle() = settleAppDataStore(app)

    /**
     * Each test starts with the defaults and local playback; tests that want background play turn
     * it back on themselves.
     */
    @Before
    fun clearPrefs() = settleAppDataStore(app) { it.clear(); it[PrefKeys.METRONOME_BG_PLAY_ENABLED] = false }

    /** Idles the main looper until [cond] holds (real time, as the player and DataStore use threads). */
    private fun waitFor(timeoutMs: Long = 5000, cond: () -> Boolean) {
        // Unlike the page test's helper, this one fails inside the loop as soon as the deadline
        // passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The bar counter as stored (the player's stop writes it). */
    private fun storedBars() = runBlocking { app.appDataStore.data.first() }[PrefKeys.METRONOME_COUNT_BARS] ?: 0

    @Test
    fun localPlaybackAdvancesBeatsAndPersistsBarCount() {
        val vm = MetronomeViewModel(app)
        vm.updateBpm(300)
        vm.updateTimeSignature(3, 4)
        waitFor { vm.uiState.value.bpm == 300 && vm.uiState.value.timeSigNum == 3 }
        // In 3/4 only the first beat is strong.
        assertEquals(listOf(BeatAccent.STRONG, BeatAccent.WEAK, BeatAccent.WEAK), vm.uiState.value.beatAccents)

        vm.startPlayback(source = "test")
        // At 300 bpm a beat is 200 ms and a 3/4 bar 600 ms, so bar 3 starts about 1.2 s after
        // playback begins.
        waitFor { vm.uiState.value.playBar1Based >= 3 }
        assertTrue(vm.uiState.value.isPlaying)
        vm.stopPlayback("test")
        waitFor { !vm.uiState.value.isPlaying && !vm.player.isPlaying }
        // Completed bars (at least two) were added to the stored counter.
        waitFor { storedBars() >= 2 }
    }

    @Test
    fun beatsFollowTheWallClockAtTheSetTempo() {
        val vm = MetronomeViewModel(app)
        vm.updateBpm(240)
        waitFor { vm.uiState.value.bpm == 240 }
        vm.startPlayback(source = "test")
        // The store is cleared to defaults, so 4/4 is assumed and each bar adds 4 beats; bar 2,
        // beat 3 counts as 7.
        fun beats() = vm.uiState.value.let { (it.playBar1Based - 1) * 4 + it.playBeat1Based }
        waitFor { vm.uiState.value.isPlaying && beats() >= 2 }
        val (b0, t0) = beats() to System.nanoTime()
        // About 1.5 s at 250 ms per beat is roughly 6 beats.
        waitFor { System.nanoTime() - t0 >= 1_500_000_000L }
        val (b1, t1) = beats() to System.nanoTime()
        vm.stopPlayback("test")
        // The stop's counter write lands before the test ends (a write left on the main looper
        // when Robolectric resets it would hold up the shared preferences store for good).
        waitFor { storedBars() >= 1 }
        // One beat is 250 ms at 240 bpm: the beats counted over the measured span match it within the
        // sampling of the beat counter at both ends (under one beat each).
        val expected = (t1 - t0) / 250_000_000.0
        // The message shows both counts if the drift reaches 1.5 beats.
        assertTrue("beats ${b1 - b0} over ${expected} beat lengths", kotlin.math.abs(b1 - b0 - expected) < 1.5)
    }

    @Test
    fun backgroundPlaybackRunsInForegroundServiceUntilStopped() {
        // Added after the @Before clear, so only background play is switched on.
        settleAppDataStore(app) { it[PrefKeys.METRONOME_BG_PLAY_ENABLED] = true }
        val vm = MetronomeViewModel(app)
        vm.updateBpm(400)
        waitFor { vm.uiState.value.bgPlayEnabled && vm.uiState.value.bpm == 400 }
        vm.togglePlayback()
        // With background play on, the toggle must start MetronomePlaybackService instead of
        // playing locally.
        val started = shadowOf(app).nextStartedService
        assertEquals(MetronomePlaybackService::class.java.name, started.component?.className)
        waitFor { MetronomeBgPlayback.state.value.bar1Based >= 2 && vm.uiState.value.isPlaying }
        vm.togglePlayback()
        waitFor { !MetronomeBgPlayback.state.value.isPlaying && !MetronomeBgPlayback.state.value.isStopping }
        // A toggle stop must be recorded as a user stop, and the playback flag must agree.
        assertEquals(StopReason.USER, MetronomeBgPlayback.state.value.lastStopReason)
        assertFalse(MetronomeBgPlayback.isActuallyPlaying())
    }

    @Test
    fun playerReportsBarsAndBeatsInOrder() {
        // Synchronized because the callbacks may arrive on the player's own thread while this test
        // reads the list.
        val beats = java.util.Collections.synchronizedList(mutableListOf<Pair<Int, Int>>())
        var stopped: StopReason? = null
        val player = MetronomeAudioTrackPlayer(app)
        // At 400 bpm in 2/4 a beat is 150 ms. The second beat is a REST, yet the expected beats
        // below include (1, 2), so rests still report a main beat.
        val cfg = MetronomePlaybackConfig(
            bpm = 400, timeSigNum = 2, timeSigDen = 4, accents = listOf(BeatAccent.STRONG, BeatAccent.REST),
            subdivision = MetronomeViewModel.BeatSubdivision.DIV2, subdivisionEnabled = true,
            soundType = MetronomeSoundType.MECHANICAL, autoMode = MetronomeViewModel.AutoMode.BARS,
            autoStepBpmBars = -100, autoStepBpmTime = 0, autoEveryMs = 0L, autoEveryBars = 1,
            countMode = MetronomeViewModel.CountMode.BARS, countBars = 0, countTimeMs = 0L, autoEnabled = true,
        )
        val autoBpm = mutableListOf<Int>()
        player.start(cfg, object : MetronomePlayerCallback {
            override fun onMainBeat(barIndex1Based: Int, beatInBar1Based: Int, elapsedMs: Long) { beats += barIndex1Based to beatInBar1Based }
            override fun onAutoBpmApplied(newBpm: Int) { autoBpm += newBpm }
            override fun onStopped(reason: StopReason) { stopped = reason }
        })
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        // Waits up to 5 s for four beats, which at 150 ms each take about 600 ms.
        while (beats.size < 4 && System.nanoTime() < end) Thread.sleep(5)
        // Releasing the player must end with onStopped(USER), as asserted below.
        player.release()
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1, 2 to 2), beats.take(4))
        // Auto tempo: one step of -100 after the first bar, clamped at the 10 bpm floor later.
        assertEquals(300, autoBpm.first())
        assertEquals(StopReason.USER, stopped)
        assertFalse(player.isPlaying)
    }

    @Test
    fun tapTempoEstimatesBpmWithoutChangingIt() {
        val vm = MetronomeViewModel(app)
        // Five taps 500 ms apart on the looper clock give four intervals of 500 ms, which is 120
        // bpm.
        repeat(5) {
            vm.tap()
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
        }
        // The tap text is zero-padded to three digits ("040" below), and the bpm stays at its
        // default because tapping only estimates it.
        waitFor { vm.uiState.value.tapBpmText == "120" }
        assertEquals(120, vm.uiState.value.bpm)
        vm.resetTap()
        waitFor { vm.uiState.value.tapBpmText == "---" }
        // In 2/2 a half-note tap every 3 s is 40 quarter bpm, inside the allowed range.
        vm.updateTimeSignature(2, 2)
        waitFor { vm.uiState.value.timeSigDen == 2 }
        repeat(4) {
            vm.tap()
            shadowOf(Looper.getMainLooper()).idleFor(3_000, TimeUnit.MILLISECONDS)
        }
        waitFor { vm.uiState.value.tapBpmText != "---" }
        // Four taps 3 s apart give half notes at 20 per minute, doubled to 40 quarter bpm and
        // shown as "040".
        assertEquals("040", vm.uiState.value.tapBpmText)
    }

    @Test
    fun playlistSavedRenamedReloadedExportedImportedAndDeleted() {
        val vm = MetronomeViewModel(app)
        vm.updateBpm(90)
        waitFor { vm.uiState.value.bpm == 90 }
        // Leading and trailing spaces are trimmed from the saved name.
        vm.saveCurrentToPlaylist("  Warm-up ")
        waitFor { vm.playlistState.value.items.size == 1 && !vm.playlistState.value.isSaving }
        val item = vm.playlistState.value.items.single()
        assertEquals("Warm-up", item.name)
        assertEquals(90, item.config.bpm)

        vm.renamePlaylist(item.id, "Scales")
        waitFor { vm.playlistState.value.items.singleOrNull()?.name == "Scales" }
        // A fresh view model reads the renamed file back from disk.
        val vm2 = MetronomeViewModel(app)
        vm2.refreshPlaylists()
        waitFor { vm2.playlistState.value.items.singleOrNull()?.name == "Scales" }

        // Selecting applies the saved settings.
        vm2.updateBpm(150)
        waitFor { vm2.uiState.value.bpm == 150 }
        // Selecting applies the saved 90 bpm; applyingId returns to null once that is done.
        vm2.selectPlaylist(item.id)
        waitFor { vm2.uiState.value.bpm == 90 && vm2.playlistState.value.applyingId == null }

        val out = ByteArrayOutputStream()
        runBlocking { vm2.exportPlaylist(item.id, out) }
        assertTrue(out.toString().contains("\"Scales\""))
        // The import returns a new item with an id of its own, which is the one left after the
        // delete below.
        val imported = runBlocking { vm2.importPlaylist(out.toByteArray().inputStream()) }
        assertEquals("Scales", imported?.name)
        assertEquals(90, imported?.config?.bpm)

        vm2.deletePlaylist(item.id)
        // Deleting the selected playlist also clears the selection and removes its file from disk.
        waitFor { vm2.playlistState.value.items.map { it.id } == listOf(imported!!.id) && vm2.playlistState.value.deletingId == null }
        assertEquals(null, vm2.playlistState.value.selectedId)
        assertFalse(item.file.exists())
    }

    @Test
    fun timeSignatureIsKeptWithinLimits() {
        assertEquals(1..13, TS_NUM_RANGE)
        assertEquals(setOf(2, 4, 8), TS_DEN_ALLOWED)
        val vm = MetronomeViewModel(app)
        // 20 is clamped to 13, and since 3 is not an allowed denominator the 4 in place is kept;
        // the accent list grows to 13.
        vm.updateTimeSignature(20, 3)
        waitFor { vm.uiState.value.timeSigNum == 13 }
        assertEquals(4, vm.uiState.value.timeSigDen)
        assertEquals(13, vm.uiState.value.beatAccents.size)
        // 0 is raised to 1, and 8 is allowed, so it is taken.
        vm.updateTimeSignature(0, 8)
        waitFor { vm.uiState.value.timeSigNum == 1 && vm.uiState.value.timeSigDen == 8 }
    }
}
