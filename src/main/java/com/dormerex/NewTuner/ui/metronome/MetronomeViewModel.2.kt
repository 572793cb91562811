/*
 * Holds the metronome screen's state in Kotlin flows: the playlist, tapped tempo, edits in the
 * subdivision and auto-change sheets, and a local playback cache, each kept in its own
 * MutableStateFlow. Settings persistence uses the app-wide Preferences DataStore. The companion
 * object supplies the defaults and bounds that this state starts from.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MetronomeViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var playerDelegate: Lazy<*>
    private lateinit var playerCallback: PlayerCallback
    private lateinit var storeStateFlow: StateFlow<MetronomeUiState>
    private lateinit var uiState: StateFlow<MetronomeUiState>

    private val dataStore: DataStore<Preferences> = application.appDataStore
    /**
     * The application context lives as long as the process, so holding it here does not keep an
     * Activity alive.
     */
    private val appCtx = getApplication<Application>().applicationContext
    /* ─── Playlist runtime state ─── */
    private val playlistMem = MutableStateFlow(PlaylistUiState())
    /**
     * Read-only view of playlistMem, so any update has to go through playlistMem.
     */
    private val playlistState = playlistMem.asStateFlow()
    // For tap temp
    private lateinit var LEGACY_TAP_BPM_KEY: Preferences.Key<Int>
    private var localElapsedTickerJob: Job? = null
    /**
     * The calculator takes its time signature at construction; being a var, it can be replaced
     * with a new one.
     */
    private var tapper = TapTempoCalculator(TimeSignature(4, 4))  // 初始4/4
    /**
     * Null means no tempo has been tapped yet.
     */
    private val tapBpmMem = MutableStateFlow<Int?>(null)
    // Parameters changed in subdivision sheet
    private val subdivDialogMem = MutableStateFlow(SubdivDialogMem())
    // Auto Change sheet
    private val autoDialogMem = MutableStateFlow(AutoDialogMem())

    /* Cache for player (initial values) */
    private val playbackLocalMem = MutableStateFlow(PlaybackMem())
    private lateinit var playbackBgMem: StateFlow<PlaybackMem>

    companion object {
        private const val DEFAULT_AUTO_STEP_BEATS = 0

        // The bounds are symmetric, so negative values are allowed as well as positive ones.
        private const val AUTO_SPEED_MIN = -100
        private const val AUTO_SPEED_MAX = 100
        private const val AUTO_EVERY_BARS_MAX = 999
        // 3,599,000 ms is 3,599 s, which is 59 minutes 59 seconds.
        private const val AUTO_EVERY_TIME_MAX_MS = 3_599_000L  // 59:59

        // DEFAULT_BPM of 120 falls inside this 10–400 range.
        private const val MIN_BPM = 10
        private const val MAX_BPM = 400
        private const val DEFAULT_COUNT_BARS = 0
        private const val DEFAULT_COUNT_TIME_MS = 0L

        internal val DEFAULT_AUTO_MODE = AutoMode.TIME
        const val DEFAULT_AUTO_ENABLED = false
        private val DEFAULT_COUNT_MODE = CountMode.BARS
        const val DEFAULT_BPM = 120
        const val DEFAULT_TS_NUM = 4
        const val DEFAULT_TS_DEN = 4
        // One entry per beat of the default 4/4 bar: a strong first beat followed by three weak
        // beats.
        private val DEFAULT_ACCENTS_4_4 = listOf(BeatAccent.STRONG, BeatAccent.WEAK, BeatAccent.WEAK, BeatAccent.WEAK)
        const val DEFAULT_AUTO_EVERY_MS = 0L
        const val DEFAULT_AUTO_EVERY_BARS = 0
        const val DEFAULT_AUTO_STEP_BPM_TIME = 0        // Time based auto
        const val DEFAULT_AUTO_STEP_BPM_BARS = 0
        const val DEFAULT_BG_PLAY_ENABLED = true
    }

    // Timer count mode
    enum class CountMode { BARS, TIME }

    enum class AutoMode { TIME, BARS }

    enum class BeatAccent { STRONG, SECONDARY, WEAK, REST }
}
