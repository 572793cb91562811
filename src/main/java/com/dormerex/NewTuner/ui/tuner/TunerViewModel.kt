/*
 * Drives a tuner screen: one MutableStateFlow of TunerUiState is the shared state that nearly
 * every method reads and rewrites through copy-based updates, while smaller flows carry pitch
 * history, heatmap pixels, styles and settings. Frequencies from the PitchDetectionService
 * callback that startPitchDetection registers are turned into note, octave and cents by
 * frequencyToPitch. They then pass through onPitchDetected, which smooths them, settles the stable
 * note, computes the target frequency, schedules the title text and appends a point to the pitch
 * history. attachContext runs only once and starts collectors that copy private settings flows and
 * stored preferences into the state. The native audio engine, the FFT analyzer and a heatmap
 * bitmap written one column at a time are driven through NativeBridge, and most log calls pass
 * through an inlined rate-limiting gate built on AppLog's per-key state.
 */
package com.dormerex.NewTuner.ui.tuner

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.audio.RefToneAudio
import com.dormerex.NewTuner.audio.SamplePrewarmState
import com.dormerex.NewTuner.audio.sharedRefToneAudio
import com.dormerex.NewTuner.core.GlobalState
import com.dormerex.NewTuner.data.LayoutParams
import com.dormerex.NewTuner.data.NoteButtonInfo
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.TunerMidStyle
import com.dormerex.NewTuner.data.TunerTopStyle
import com.dormerex.NewTuner.data.TunerUiState
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.services.NotationKey
import com.dormerex.NewTuner.services.PitchDetectionService
import com.dormerex.NewTuner.services.getDisplayNote
import com.dormerex.NewTuner.services.parseNotationKey
import com.dormerex.NewTuner.ui.components.PitchPoint
import com.dormerex.NewTuner.utils.NoteUtils
import java.nio.ByteBuffer
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Extends AndroidViewModel, so getApplication already works while the property initializers below
 * run; several of them read DataStore through it, and Kotlin runs initializers and the init block
 * strictly in declaration order.
 */
class TunerViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        private const val TAG = "TunerVM"
        /**
         * Starting value of wantedFftN; before the analyzer is first turned on, startFftAnalysis
         * replaces it with the size stored for the chosen style.
         */
        private const val FFT_DEFAULT = 4096
        private const val FFT_MIN = 512
        private const val FFT_MAX = 16384
    }

    /** 音频状态（震荡器相关） */
    val refToneAudio: RefToneAudio = sharedRefToneAudio
    /**
     * Exposed straight from refToneAudio, so prewarm progress comes from that object and this
     * class never writes it.
     */
    val samplePrewarmState: StateFlow<SamplePrewarmState> = refToneAudio.samplePrewarmState

    /* UI 基础流 */
    internal val _uiState = MutableStateFlow(buildInitialUiState())
    val uiState: StateFlow<TunerUiState> = _uiState.asStateFlow()

    /** 高精度模式开关 */
    internal val _highPrecision = MutableStateFlow(false)
    val highPrecision: StateFlow<Boolean> = _highPrecision.asStateFlow()

    /** 音频焦点状态 */
    private val _isAudioFocusGranted = MutableStateFlow(false)

    /**
     * 组合 UI 状态（TunerUiState + isAudioFocusGranted）
     */
    val combinedUiState: StateFlow<TunerUiState> = combine(
        _uiState,
        _isAudioFocusGranted
    ) { state, focusGranted ->
        state.copy(isAudioFocusGranted = focusGranted)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        _uiState.value
    )

    /** 顶部样式 */
    internal val _topStyle = MutableStateFlow(initTopStyle())
    val topStyle = _topStyle.asStateFlow()
    /** 中部样式 */
    internal val _midStyle = MutableStateFlow(initMidStyle())
    val midStyle: StateFlow<TunerMidStyle> = _midStyle.asStateFlow()

    /**
     * Tries the preloaded settings first. Because runCatching is inline, the return inside it
     * leaves initTopStyle directly; control falls through to the DataStore read only when valueOf
     * throws on an unknown name.
     */
    private fun initTopStyle(): TunerTopStyle {
        val cachedName = GlobalState.preloadedSettings?.tunerTopStyleName
        if (cachedName != null) {
            runCatching { return TunerTopStyle.valueOf(cachedName) }
        }
        // 回退到同步读取（内存缓存未就绪时）
        val name = runBlocking {
            // runBlocking holds the constructing thread until DataStore delivers its first
            // snapshot; a missing key gives "TITLE".
            getApplication<Application>().appDataStore.data.first()[PrefKeys.TUNER_TOP_STYLE] ?: "TITLE"
        }
        return runCatching { TunerTopStyle.valueOf(name) }.getOrDefault(TunerTopStyle.TITLE)
    }

    /**
     * Same order as initTopStyle: the cached name first, then a blocking DataStore read. A missing
     * key gives "INSTRUMENT_GUIDE", and a name that valueOf rejects gives INSTRUMENT_GUIDE.
     */
    private fun initMidStyle(): TunerMidStyle {
        val cachedName = GlobalState.preloadedSettings?.tunerMidStyleName
        if (cachedName != null) {
            runCatching { return TunerMidStyle.valueOf(cachedName) }
        }
        val name = runBlocking {
            getApplication<Application>().appDataStore.data.first()[PrefKeys.TUNER_MID_STYLE] ?: "INSTRUMENT_GUIDE"
        }
        return runCatching { TunerMidStyle.valueOf(name) }.getOrDefault(TunerMidStyle.INSTRUMENT_GUIDE)
    }

    /* 数据流与引擎 */
    private val _pitchHistory = MutableStateFlow<List<PitchPoint>>(emptyList())
    val pitchHistory: StateFlow<List<PitchPoint>> = _pitchHistory.asStateFlow()

    /**
     * onPitchMeasured keeps only points no older than this many milliseconds before the newest
     * point's time, and then at most maxPoints of them, dropping the oldest first.
     */
    private val historyWindowMs = 8_000L
    private val maxPoints = 800

    /* 设置项 */
    internal val _keepScreenOn = MutableStateFlow(false)
    val keepScreenOn = _keepScreenOn.asStateFlow()

    internal val _landscapeEnabled = MutableStateFlow(false)
    val landscapeEnabled = _landscapeEnabled.asStateFlow()

    internal val _refEqEnabled = MutableStateFlow(true)
    val refEqEnabled = _refEqEnabled.asStateFlow()

    /**
     * One service for the ViewModel's lifetime. startPitchDetection and stopPitchDetection start
     * and stop it, and the highPrecision collector in attachContext writes its highPrecision
     * property.
     */
    private val pitchDetectionService = PitchDetectionService(app.applicationContext)
    /**
     * Set and cleared only by startPitchDetection and stopPitchDetection, so a repeated start or
     * stop returns early instead of starting or stopping the service twice.
     */
    private var isPitchRunning = false
    /**
     * The last FFT size requested, always a power of two between 512 and 16384, because both
     * writers, setFftPrecision and startFftAnalysis, round through toPow2. setFftPrecision
     * compares a new request against it and skips an unchanged size.
     */
    private var wantedFftN = FFT_DEFAULT
    /**
     * Starting parameters for the label "中". Before any frame is processed, the init block
     * replaces them through onDampingLabelChanged with the preloaded or stored label.
     */
    private var dampingParams = paramsOf(parseDampingMode("中"))
    /**
     * Becomes true only after startFftAnalysis has finished its native setup without an exception;
     * stopFftAnalysis and setFftPrecision check it before touching the native analyzer.
     */
    private var analyzerEnabled = false
    /**
     * The cents and level filters and the note stabilizer are created once with the starting
     * parameters; onDampingLabelChanged later retunes the same objects through setAlpha and
     * setRequiredFrames rather than rebuilding them.
     */
    private val centsLp = OnePoleLowpass(dampingParams.alphaCents)
    private val levelLp = OnePoleLowpass(dampingParams.alphaLevel)
    private val stabilizer = NoteStabilizer(dampingParams.noteStableFrames)
    /**
     * Turns smoothed cents into the value stored as statusHysteresis. It keeps its own state
     * between calls and is fed only on valid, loud-enough frames.
     */
    private val statusHz = StatusHysteresis()
    /**
     * The pending title update. scheduleTextUpdates cancels it before launching the next one, so a
     * newer frame replaces an update that is still in its delay.
     */
    private var textUpdateJob: Job? = null
    /**
     * Set to true at the end of the init block and never cleared in this class, so every title
     * update scheduled after construction first waits 25 ms.
     */
    private var firstTitlePrepared = false

    /**
     * Set to true only after startAudioEngine's native calls return. It becomes false after
     * stopAudioEngine or after a failed start, and startAudioEngine returns early while it is
     * true.
     */
    private val _audioEngineReady = MutableStateFlow(false)
    val audioEngineReady: StateFlow<Boolean> = _audioEngineReady

    /* 热力图：Bitmap 流 */
    private val _heatmapBitmap = MutableStateFlow<Bitmap?>(null)
    val heatmapBitmap: StateFlow<Bitmap?> = _heatmapBitmap.asStateFlow()

    /** 热力图写入位置 */
    private val _heatmapWriteX = MutableStateFlow(0)
    val heatmapWriteX: StateFlow<Int> = _heatmapWriteX.asStateFlow()

    init {

        // 初始化阻尼参数
        val cachedLabel = GlobalState.preloadedSettings?.dampingLabel
        // Without a preloaded label, the stored DAMPING_MODE is read with runBlocking, and "中" is
        // used when the key is missing.
        val dampingLabel = cachedLabel ?: run {
            val ctx = getApplication<Application>()
            runBlocking { ctx.appDataStore.data.first()[PrefKeys.DAMPING_MODE] ?: "中" }
        }
        // Takes the same path as a later label change, so both filters, the stabilizer and
        // uiState.dampingMode all start from the resolved label.
        onDampingLabelChanged(dampingLabel)
        firstTitlePrepared = true
        AppLog.i(TAG, "TunerViewModel initialized", onceKey = "vm_init")
    }
    
    /**
     * 设置音频焦点状态
     *
     * @param granted 是否已获取音频焦点
     */
    fun setAudioFocusGranted(granted: Boolean) {
        // Only the separate focus flow changes; subscribers see the value through combinedUiState,
        // not through uiState.
        _isAudioFocusGranted.value = granted
    }

    /* 设置项镜像：attachContext 时写入 uiState，初值取自初始状态 */
    private val _notationKey = MutableStateFlow(_uiState.value.notationMode)
    private val _a4 = MutableStateFlow(_uiState.value.a4Hz)
    private val _transposeSemitones = MutableStateFlow(_uiState.value.transposeSemitones)
    private val _currentInstrument = MutableStateFlow(_uiState.value.currentInstrument)
    private val _showTestButton = MutableStateFlow(_uiState.value.showTestButton)
    private val _showScaleButtons = MutableStateFlow(_uiState.value.showScaleButtons)
    private val _showClearButton = MutableStateFlow(_uiState.value.showClearButton)
    private val _toneHighSensitivity = MutableStateFlow(_uiState.value.toneHighSensitivity)
    private val _maxRecordings = MutableStateFlow(_uiState.value.maxRecordings)
    private val _receiverArrivalToggles = MutableStateFlow(_uiState.value.receiverArrivalToggles)
    private val _useNoise = MutableStateFlow(_uiState.value.useNoise)
    private val _useBeep = MutableStateFlow(_uiState.value.playBeepOnStable)
    private val _beepOnA4 = MutableStateFlow(_uiState.value.beepOnA4)
    private val _frontEndAgcEnabled = MutableStateFlow(_uiState.value.frontEndAgcEnabled)
    private val _frontEndGainDb = MutableStateFlow(_uiState.value.frontEndGainDb)
    private val _hfBuiltInName = MutableStateFlow(_uiState.value.hfBuiltInName)

    /** 全屏设置；未设置时为 null */
    internal val _fullscreenEnabled = MutableStateFlow<Boolean?>(null)
    val fullscreenEnabled: StateFlow<Boolean?> = _fullscreenEnabled.asStateFlow()

    /** 移调半音数（写入 uiState） */
    internal var transposeSemitones: Int
        get() = _uiState.value.transposeSemitones
        set(v) = _uiState.update { it.copy(transposeSemitones = v) }

    /** 阻尼档位变化：更新平滑滤波与换音迟滞 */
    fun onDampingLabelChanged(label: String) {
        // Recomputes the parameters from the label, pushes them into both filters and the
        // stabilizer, and stores the label itself in the state for the UI.
        dampingParams = paramsOf(parseDampingMode(label))
        centsLp.setAlpha(dampingParams.alphaCents)
        levelLp.setAlpha(dampingParams.alphaLevel)
        stabilizer.setRequiredFrames(dampingParams.noteStableFrames)
        _uiState.update { it.copy(dampingMode = label) }
    }

    fun onTabSelected(index: Int) {
        _uiState.update { it.copy(selectedTabIndex = index) }
    }

    /** 选择参考音名（内部音名），显示名随记谱法 */
    fun onRefNoteChanged(note: String) {
        // The display name is computed inside the update from that state's own notationMode, so a
        // notation change landing in between can't pair a name from one notation with the other.
        // For example, a display name "D♯" is stored as base "D" and accidental "♯".
        _uiState.update {
            val (base, acc) = splitDisplayForTitle(getDisplayNote(note, it.notationMode))
            it.copy(refNote = note, refDisplayBaseNote = base, refDisplayAccidental = acc)
        }
    }

    fun onRefOctaveChanged(octave: Int) {
        // Octaves outside 0..8 are clamped, so 9 becomes 8 and -1 becomes 0.
        _uiState.update { it.copy(refOctave = octave.coerceIn(0, 8)) }
    }

    /** 参考音频率（含 A4、移调与律制偏移）；“参数音高”时所选音名为记谱音，发声移 transposeSemitones 个半音 */
    fun refToneFreqHz(): Float = _uiState.value.let {
        // In "参数音高" mode the chosen note is moved by transposeSemitones before the frequency is
        // computed; any other mode moves it by 0. The result then goes through computeIdealFreqHz,
        // so A in octave 4 with A4 = 440, no transposition and no cents offset gives 440 Hz, and
        // an unknown note name gives 0.
        val sounding = NoteUtils.transposeNoteOctave(it.refNote, it.refOctave, if (it.refPitchMode == "参数音高") it.transposeSemitones else 0)
        computeIdealFreqHz(sounding.note, sounding.octave, it.a4Hz, it.temperamentLabel, it.centsOffsets, it.transposeSemitones)
    }

    fun onFftToggled(enabled: Boolean) {
        // Enabling uses the current mid style, so the FFT size and noise floor come from what is
        // stored for that style.
        if (enabled) startFftAnalysis(_midStyle.value) else stopFftAnalysis()
    }

    fun stopFftAnalysis() {
        // Returns at once when the analyzer isn't enabled. The flag is cleared before the native
        // call, and runCatching drops a native failure, so afterwards this class treats the
        // analyzer as off in either case.
        if (!analyzerEnabled) return
        analyzerEnabled = false
        runCatching { NativeBridge.setAnalyzerEnabled(false) }
        AppLog.i("TunerVM", AppLog.Opts(key = "analyzer_off", minIntervalMs = 1_000)) { "Analyzer DISABLED" }
    }

    /** 频谱路径：dBFS 输出与底噪 */
    fun ensureSpectrumPathConfigured(floorDb: Float) {
        // Neither native call is wrapped, so an exception here reaches the caller;
        // startFftAnalysis calls this outside any runCatching when the analyzer is already on.
        NativeBridge.setSpectrumDbfs(true)
        NativeBridge.setSpectrumFloorDb(floorDb)
    }

    /** 该样式上次保存的底噪（dB），默认 -90 */
    fun persistedFloorForStyleBlocking(style: TunerMidStyle): Float {
        // Blocks until DataStore's first snapshot. HEATMAP reads its own key, every other style
        // shares the spectrum key, and a missing key gives -90 dB.
        val prefs = runBlocking { getApplication<Application>().appDataStore.data.first() }
        return (if (style == TunerMidStyle.HEATMAP) prefs[PrefKeys.HEATMAP_FLOOR_DB_LAST] else prefs[PrefKeys.SPECTRUM_FLOOR_DB_LAST]) ?: -90f
    }

    /**
     * True only for SPECTRUM, HEATMAP and DIALMETER, decided by the private extension at the end
     * of the class.
     */
    internal fun needsFft(style: TunerMidStyle): Boolean = style.needsFft()

    /**
     * Builds the first state from GlobalState.preloadedSettings or, when that is null, from a
     * blocking read of each needed preference with defaults. In both paths the title note is C4
     * moved down by the transposition, shown in the chosen notation and split into base and
     * accidental, while the stable and last-stable notes stay at untransposed C4.
     */
    private fun buildInitialUiState(): TunerUiState {
        val defaultStableNote = "C"
        val defaultStableOct = 4
        // Without preloaded settings, read the stored preferences synchronously
        val pre = GlobalState.preloadedSettings ?: return runBlocking {
            val prefs = getApplication<Application>().appDataStore.data.first()
            val notationKeyStr = prefs[PrefKeys.NOTATION] ?: NotationKey.EN.toString()
            val a4             = prefs[PrefKeys.A4_HZ] ?: 440
            val transposeSemi  = prefs[PrefKeys.TRANSPOSE_SEMITONES] ?: 0
            val waveform       = prefs[PrefKeys.WAVEFORM] ?: "正弦波"
            val refToneEngine  = prefs[PrefKeys.REF_TONE_ENGINE] ?: "自动"
            val temperament    = prefs[PrefKeys.TEMPERAMENT] ?: "十二平均律"
            // A missing temperament name falls back to the temperament label read just above.
            val temperamentName = prefs[PrefKeys.TEMPERAMENT_NAME] ?: temperament
            val refPitchMode   = prefs[PrefKeys.REF_PITCH_MODE] ?: "固定音高"
            val initNotationKey = parseNotationKey(notationKeyStr)
            // Moves C4 down by transposeSemitones, the same shift that onPitchDetected and
            // scheduleTextUpdates apply to a stable note before showing it.
            val noteNumeric = NoteUtils.transposeNoteOctave(defaultStableNote, defaultStableOct, -transposeSemi)
            val rawNote = getDisplayNote(noteNumeric.note, initNotationKey)
            val (initNote, initOct) = splitDisplayForTitle(rawNote)
            val appName = prefs[PrefKeys.CURRENT_INSTRUMENT] ?: "吉他"
            // The first three positional arguments are the two parts of the split and the numeric
            // octave, the same values passed by name as currentNote, currentOct and currentOctInt.
            TunerUiState(
                initNote, initOct, noteNumeric.octave,
                currentNote = initNote, currentOct = initOct, currentOctInt = noteNumeric.octave,
                notationMode = initNotationKey,
                waveformLabel = waveform,
                refToneEngineLabel = refToneEngine,
                refPitchMode = refPitchMode,
                a4Hz = a4, transposeSemitones = transposeSemi,
                temperamentLabel = temperament, temperamentName = temperamentName,
                stableNote = defaultStableNote, stableOctave = defaultStableOct,
                lastStableNote = defaultStableNote, lastStableOct = defaultStableOct,
                currentInstrument = appName,
                showTamburoOverlay = false, tamburoOverlayData = null, tamburoOverlayTitle = null,
            )
        }
        // Derives the title exactly as the fallback path does, but from the preloaded notation
        // label and transposition; fields not passed to the constructor here keep its defaults.
        val notationKey = parseNotationKey(pre.notationLabel)
        val transpose   = pre.transposeSemitones
        val numericNote = NoteUtils.transposeNoteOctave("C", 4, -transpose)
        val rawNote     = getDisplayNote(numericNote.note, notationKey)
        val (initNote, initOct) = splitDisplayForTitle(rawNote)
        // A null or blank stored instrument falls back to "吉他".
        val appName     = pre.currentInstrument?.takeIf { it.isNotBlank() } ?: "吉他"
        return TunerUiState(
            initNote, initOct, numericNote.octave,
            currentNote = initNote, currentOct = initOct, currentOctInt = numericNote.octave,
            notationMode = notationKey,
            waveformLabel = pre.waveformLabel,
            refToneEngineLabel = pre.refToneEngineLabel,
            a4Hz = pre.a4Hz, transposeSemitones = transpose,
            temperamentLabel = pre.temperamentLabel, temperamentName = pre.temperamentLabel,
            stableNote = "C", stableOctave = 4,
            lastStableNote = "C", lastStableOct = 4,
            currentInstrument = appName,
            showTamburoOverlay = false, tamburoOverlayData = null, tamburoOverlayTitle = null,
        )
    }

    fun attachContext(appContext: Context) {
        // The first call wins. Later calls, even with another context, return at once, so the
        // collectors below are never started twice.
        if (notationAttached) return
        notationAttached = true

        val log = AppLog
        val level = AppLog.Level.INFO
        val opts = AppLog.Opts(onceKey = "attachContext")
        val cfg = log.cfg
        // Rate-limited, deduplicated log entry
        run logBlock@{
            if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("TunerVM", level)) {
                val now = System.currentTimeMillis()
                // Opts here sets only a once-key, so the rate state is shared under "TunerVM:INFO"
                // with every other keyless INFO entry of this tag, while the once-key lets this
                // entry through at most once.
                val key = opts.key ?: "TunerVM:${level.name}"
                val state = log.states.getOrPut(key) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                val onceKey = opts.onceKey
                if (onceKey == null || AppLog.onceKeys.add(onceKey)) {
                    val everyNth = opts.everyNth
                    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) {
                        return@logBlock
                    }
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample == null || sample !in 0.0..1.0 || ThreadLocalRandom.current().nextDouble() <= sample) {
                        // Token bucket: when the window has run out, the tokens are refilled to
                        // burstAllow. getAndDecrement returning 0 or less means the bucket was
                        // empty, so the token is given back and the entry counts as suppressed.
                        // With burstAllow 5, five calls in one window pass and the sixth is
                        // dropped.
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@logBlock
                            }
                        }
                        // After the bucket, an entry closer than minInterval to the key's last
                        // emit is suppressed. Within the dedup window, an entry identical to the
                        // key's last message is suppressed too. Anything else goes to
                        // emitWithState together with the key's state.
                        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            if ("attachContext bound" == log.lastMsgMap[key]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                log.emitWithState(level, "TunerVM", opts, now, state, key, "attachContext bound")
                            }
                        } else {
                            log.emitWithState(level, "TunerVM", opts, now, state, key, "attachContext bound")
                        }
                    }
                }
            }
        }

        // Each notation change recomputes the title from C4 moved down by the transposition
        // current at update time, and writes it to both the title and current fields; a
        // transposition change alone doesn't pass through this collector.
        viewModelScope.launch { _notationKey.collect { key -> _uiState.update { state -> val noteNumeric = NoteUtils.transposeNoteOctave("C", 4, -state.transposeSemitones); val rawNote = getDisplayNote(noteNumeric.note, key); val (title, titleOct) = splitDisplayForTitle(rawNote); state.copy(currentNoteTitle = title, currentOctTitle = titleOct, notationMode = key, currentNote = title, currentOct = titleOct) } } }
        // Each copy flow gets its own collector, which writes every new value into the matching
        // uiState field until viewModelScope is cancelled when the ViewModel is cleared.
        viewModelScope.launch { _a4.collect { a4 -> _uiState.update { it.copy(a4Hz = a4) } } }
        viewModelScope.launch { _transposeSemitones.collect { transposeSemi -> _uiState.update { it.copy(transposeSemitones = transposeSemi) } } }
        viewModelScope.launch { _showTestButton.collect { show -> _uiState.update { it.copy(showTestButton = show) } } }
        viewModelScope.launch { _keepScreenOn.collect { keep -> _uiState.update { it.copy(keepScreenOn = keep) } } }
        viewModelScope.launch { _showScaleButtons.collect { show -> _uiState.update { it.copy(showScaleButtons = show) } } }
        viewModelScope.launch { _showClearButton.collect { show -> _uiState.update { it.copy(showClearButton = show) } } }
        viewModelScope.launch { _toneHighSensitivity.collect { hi -> _uiState.update { it.copy(toneHighSensitivity = hi) } } }
        viewModelScope.launch { _maxRecordings.collect { m -> _uiState.update { it.copy(maxRecordings = m) } } }
        viewModelScope.launch { _receiverArrivalToggles.collect { toggles -> _uiState.update { it.copy(receiverArrivalToggles = toggles) } } }
        viewModelScope.launch { _useNoise.collect { useNoise -> _uiState.update { it.copy(useNoise = useNoise) } } }
        // The copy named _useBeep feeds the state field playBeepOnStable.
        viewModelScope.launch { _useBeep.collect { useBeep -> _uiState.update { it.copy(playBeepOnStable = useBeep) } } }
        viewModelScope.launch { _beepOnA4.collect { onA4 -> _uiState.update { it.copy(beepOnA4 = onA4) } } }
        viewModelScope.launch { _frontEndAgcEnabled.collect { agc -> _uiState.update { it.copy(frontEndAgcEnabled = agc) } } }
        viewModelScope.launch { _frontEndGainDb.collect { db -> _uiState.update { it.copy(frontEndGainDb = db) } } }
        viewModelScope.launch { _currentInstrument.collect { name -> _uiState.update { it.copy(currentInstrument = name) } } }
        viewModelScope.launch { _hfBuiltInName.collect { name -> _uiState.update { it.copy(hfBuiltInName = name) } } }
        // The precision switch goes to the detection service instead of uiState, starting with its
        // current value as soon as the collector runs.
        viewModelScope.launch { _highPrecision.collect { pitchDetectionService.highPrecision = it } }
        // 设置 -> 状态
        val vm = this
        // The DataStore flow for the given context. The A4 watcher maps a missing key to 440 and
        // skips repeated values before handing them to A4HzStateCollector.
        val prefs = appContext.appDataStore.data
        viewModelScope.launch { prefs.map { it[PrefKeys.A4_HZ] ?: 440 }.distinctUntilChanged().collect(A4HzStateCollector(vm)) }
        // Each watcher below runs in its own coroutine, and nothing orders them, so none can rely
        // on another having run first.
        viewModelScope.launch { syncTransposeUi(appContext) }
        viewModelScope.launch { collectNotation(appContext, vm) }
        viewModelScope.launch { collectTemperament(appContext, vm) }
        viewModelScope.launch { centsOffsetsWatcher(appContext, vm) }
        viewModelScope.launch { collectDampingLabel(appContext, vm) }
        viewModelScope.launch { collectHighPrecision(appContext, vm) }
        // Pitch-mode values are deduplicated before collection, so repeated DataStore emissions
        // with the same mode don't reach PitchModeStateCollector.
        viewModelScope.launch { PitchModeFlow(prefs).distinctUntilChanged().collect(PitchModeStateCollector(vm)) }
        viewModelScope.launch { WaveformWatcher(appContext, vm)() }
        viewModelScope.launch { EngineWatcher(appContext, vm)() }
        viewModelScope.launch { syncInstrument(appContext) }
        viewModelScope.launch { attachContext15(viewModelScope, appContext) }
        viewModelScope.launch { attachContext16(viewModelScope, appContext) }
        viewModelScope.launch { attachContext17(appContext) }
        viewModelScope.launch { attachContext17(appContext, vm) }
        viewModelScope.launch { attachContext18(appContext, vm) }
        viewModelScope.launch { attachContext19(appContext, vm) }
        viewModelScope.launch { collectAppPreferences(appContext, vm) }
    }

    private var notationAttached = false

    fun onRefTonePlayToggled(isPlaying: Boolean) {
        // The state is updated before any logging, so the early returns of the log gate can't skip
        // it.
        _uiState.update { it.copy(isRefTonePlaying = isPlaying) }
        val log = AppLog
        // Has its own key and a 500 ms minimum interval. The message includes the flag, so true
        // followed by false passes the dedup check, while the same value twice inside the window
        // is suppressed.
        val opts = AppLog.Opts(key = "ref_tone_toggle", minIntervalMs = 500L)
        val level = AppLog.Level.INFO
        val cfg = log.cfg
        // Rate-limited, deduplicated log entry
        if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("TunerVM", level)) {
            val now = System.currentTimeMillis()
            val key = opts.key ?: "TunerVM:${level.name}"
            val state = log.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            if (onceKey == null || AppLog.onceKeys.add(onceKey)) {
                val everyNth = opts.everyNth
                if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) {
                    return
                }
                val sample = opts.sample ?: cfg.sampling[level]
                if (sample == null || sample !in 0.0..1.0 || ThreadLocalRandom.current().nextDouble() <= sample) {
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return
                        }
                    }
                    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                        state.suppressed.incrementAndGet()
                        return
                    }
                    if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        val message = "Ref tone playing = $isPlaying"
                        if (message == log.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                            return
                        }
                        log.emitWithState(level, "TunerVM", opts, now, state, key, message)
                        return
                    }
                    log.emitWithState(level, "TunerVM", opts, now, state, key, "Ref tone playing = $isPlaying")
                }
            }
        }
    }

    // 核心方法：由 PitchDetectionService 回调，级联更新 cents/信号/音名/状态
    fun onPitchDetected(note: String, octave: Int, cents: Float, level: Float) {
        // Label and cents handed to onPitchMeasured once the state update has gone through
        var displayLabel: String? = null
        var measuredCents: Float? = null
        // The block below runs the level and cents filters, the stabilizer and the status
        // hysteresis once per frame, and its result is applied to the latest state afterwards.
        // The display label and cents are only captured here and reported after the update.
        val state = _uiState.value
        val next = run {
            // 1) Smoothing and calculations
            val levelSmooth = levelLp.update(level.coerceIn(0f, 1f))
            // "-" and -100 are the values frequencyToPitch returns for a frequency that is not
            // positive or not finite.
            val isValidFrame = (note != "-" && cents != -100f)

            // The negated comparison also sends a NaN level down the quiet path. On quiet or
            // invalid frames the cents filter, stabilizer and hysteresis aren't fed, so they
            // resume from their previous state when sound returns.
            if (!isValidFrame || !(levelSmooth >= 0.02f)) {
                // Too quiet or no pitch: only the signal level is refreshed
                state.copy(inputLevel = levelSmooth, smoothedLevel = levelSmooth)
            } else {
                // Zero-point calibration calculation
                val temperamentLabel = state.temperamentLabel
                val centsOffsets = state.centsOffsets
                val t = state.transposeSemitones

                // Only these two temperament labels subtract a per-note offset. The second looks
                // the offset up by the note moved down by the transposition, the first by the
                // detected note itself. With cents 12 and a stored offset of 5, the residual is 7;
                // an unknown name or a short offsets list gives offset 0.
                val residualCents = if (temperamentLabel == "\u56fa\u5b9a\u97f3\u5206" || temperamentLabel == "\u76f8\u5bf9\u97f3\u5206") {
                    val noteForOffset = if (temperamentLabel == "\u76f8\u5bf9\u97f3\u5206")
                        NoteUtils.transposeNoteOctave(note, octave, -t).note
                    else
                        note
                    val idx = NoteUtils.nameToIndex(noteForOffset)
                    val off = centsOffsets.getOrNull(idx) ?: 0f
                    cents - off
                } else {
                    cents
                }

                // Apply low-pass filter
                val cSmooth = centsLp.update(residualCents)

                // Note stabilization
                val changed = stabilizer.offer(note, octave)
                val stableNote = if (changed) note else state.stableNote
                val stableOct = if (changed) octave else state.stableOctave

                // Stability duration counter
                val count = if (note == state.lastRawNote && octave == state.lastRawOctave)
                    (state.noteStableCount + 1).coerceAtMost(1000) else 1

                // Status Hysteresis
                val statusNow = statusHz.next(cSmooth, true)

                // Label of the stable note in the current transposition and notation
                val displayOct = NoteUtils.transposeNoteOctave(stableNote, stableOct, -t)
                displayLabel = getDisplayNote(displayOct.note, state.notationMode) + displayOct.octave
                measuredCents = cSmooth
                // Launched on every valid frame. Each call cancels the previous job, so when
                // frames arrive less than 25 ms apart, only the newest title update gets past its
                // delay.
                scheduleTextUpdates(stableNote, stableOct, cSmooth)

                // [Target frequency calculation] Pre-calculate ideal frequency here
                val idealFreq = computeIdealFreqHz(stableNote, stableOct, state.a4Hz, temperamentLabel, centsOffsets, t)

                state.copy(
                    centsOffset = cSmooth, inputLevel = levelSmooth,
                    statusHysteresis = statusNow, displayedStatusDesc = state.displayedStatusDesc,
                    smoothedCents = cSmooth, smoothedLevel = levelSmooth,
                    stableNote = stableNote, stableOctave = stableOct,
                    lastRawNote = note, lastRawOctave = octave, noteStableCount = count,
                    idealNoteFreqHz = idealFreq.takeIf { it.isFinite() && it > 0 } ?: 0f // Safe write
                )
            }
        }
        // Apply the computed fields to the latest state so that concurrent changes are kept
        _uiState.update { cur ->
            if (displayLabel == null) cur.copy(inputLevel = next.inputLevel, smoothedLevel = next.smoothedLevel)
            else cur.copy(
                centsOffset = next.centsOffset, inputLevel = next.inputLevel,
                statusHysteresis = next.statusHysteresis,
                smoothedCents = next.smoothedCents, smoothedLevel = next.smoothedLevel,
                stableNote = next.stableNote, stableOctave = next.stableOctave,
                lastRawNote = next.lastRawNote, lastRawOctave = next.lastRawOctave, noteStableCount = next.noteStableCount,
                idealNoteFreqHz = next.idealNoteFreqHz
            )
        }
        // Report the measurement after the state update has been applied
        val label = displayLabel
        val centsForLog = measuredCents
        // Points reach the history only for valid, loud-enough frames, and only after the state
        // update above has been applied.
        if (label != null && centsForLog != null) {
            onPitchMeasured(System.currentTimeMillis(), centsForLog, label)
        }
    }


    fun startPitchDetection() {
        // Prevent duplicate starts: the detection loop should only be started once.
        if (isPitchRunning) return
        isPitchRunning = true

        // Rate-limited log of the start (key "pitch_start", at most once per 1000 ms)
        val log = AppLog
        val opts = AppLog.Opts(key = "pitch_start", minIntervalMs = 1000L)
        val level = AppLog.Level.INFO
        val cfg = log.cfg
        run logging@{
            // Same gate as in attachContext, written as early returns from the labelled run block,
            // so a suppressed log never skips the service start that follows.
            if (!(cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("TunerVM", level))) return@logging
            val now = System.currentTimeMillis()
            val key = opts.key ?: "TunerVM:${level.name}"
            val state = log.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            if (onceKey != null && !log.onceKeys.add(onceKey)) return@logging
            val everyNth = opts.everyNth
            if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@logging
            val sample = opts.sample ?: cfg.sampling[level]
            if (sample != null && sample in 0.0..1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@logging
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(now)
                    state.tokens.set(cfg.burstAllow)
                }
                if (state.tokens.getAndDecrement() <= 0) {
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return@logging
                }
            }
            val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                state.suppressed.incrementAndGet()
            } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                log.lastMsgMap[key] == "Pitch detection START"
            ) {
                state.suppressed.incrementAndGet()
            } else {
                log.emitWithState(level, "TunerVM", opts, now, state, key, "Pitch detection START")
            }
        }

        // The callback first publishes the raw frequency, storing 0 for values that are not finite
        // or not positive. It then converts the frequency with frequencyToPitch and hands the
        // result and the level to onPitchDetected. The remaining arguments go to the service as
        // they stand.
        pitchDetectionService.start(
            { freq, lvl ->
                val freqF = freq.toFloat()
                // Publish the detected frequency (non-finite or non-positive values become 0)
                _uiState.update { state ->
                    state.copy(detectedFreqHz = freqF.takeIf { it.isFinite() && it > 0 } ?: 0f)
                }

                val (note, octave, cents) = frequencyToPitch(freqF)
                onPitchDetected(note, octave, cents, lvl.toFloat())
            },
            3,
            500L,
            2.0f,
            true
        )
    }

    suspend fun startAudioEngine(): Boolean {
        // Returns true at once while the engine is marked ready, so repeated calls don't start the
        // native engine again.
        if (_audioEngineReady.value) return true
        // The native start and its logging run on Dispatchers.Default. The result is true only if
        // both native calls returned without throwing.
        return withContext(Dispatchers.Default) {
            try {
                NativeBridge.startAudioEngine(48000, 2, 192)
                NativeBridge.setAmplitude(0f)
                // The ready flag is raised only after the start and amplitude calls have returned,
                // so a failure in either leaves it false through the catch block.
                _audioEngineReady.value = true // Mark as ready

                val log = AppLog
                val opts = AppLog.Opts()
                val level = AppLog.Level.INFO
                val cfg = log.cfg
                run logging@{
                    // Same gate as in attachContext, under the tag "AudioEngine". With empty Opts
                    // the key is "AudioEngine:INFO", which every keyless INFO entry of that tag
                    // shares.
                    if (!(cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("AudioEngine", level))) return@logging
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "AudioEngine:${level.name}"
                    val state = log.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    val onceKey = opts.onceKey
                    if (onceKey != null && !log.onceKeys.add(onceKey)) return@logging
                    val everyNth = opts.everyNth
                    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@logging
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample in 0.0..1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@logging
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@logging
                        }
                    }
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                        log.lastMsgMap[key] == "Native audio engine started (ready=true)"
                    ) {
                        state.suppressed.incrementAndGet()
                    } else {
                        log.emitWithState(level, "AudioEngine", opts, now, state, key, "Native audio engine started (ready=true)")
                    }
                }
                true
            } catch (e: Throwable) {
                // Any Throwable lands here: the flag is cleared, the exception travels to the log
                // inside Opts, and the method returns false.
                _audioEngineReady.value = false

                val log = AppLog
                val opts = AppLog.Opts(throwable = e)
                val level = AppLog.Level.ERROR
                val cfg = log.cfg
                run logging@{
                    if (!(cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("AudioEngine", level))) return@logging
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "AudioEngine:${level.name}"
                    val state = log.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    val onceKey = opts.onceKey
                    if (onceKey != null && !log.onceKeys.add(onceKey)) return@logging
                    val everyNth = opts.everyNth
                    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@logging
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample in 0.0..1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@logging
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@logging
                        }
                    }
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                        log.lastMsgMap[key] == "Failed to start native audio engine"
                    ) {
                        state.suppressed.incrementAndGet()
                    } else {
                        log.emitWithState(level, "AudioEngine", opts, now, state, key, "Failed to start native audio engine")
                    }
                }
                false
            }
        }
    }

    fun stopAudioEngine() {
        try {
            // The flag is cleared only after the native stop returns. If the stop throws, the
            // catch block logs and clears the flag at its end, so the flag is false on both paths.
            NativeBridge.stopAudioEngineSafely()
            _audioEngineReady.value = false
            // A lambda, so the text is built only when the dedup check or the emit needs it.
            val message = { "Native audio engine stopped (ready=false)" }
            val level = AppLog.Level.INFO
            val opts = AppLog.Opts()
            val cfg = AppLog.cfg
            // 日志限流：按 key 依次做 once、everyNth、采样、突发令牌、最小间隔与去重
            if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("AudioEngine", level)) {
                val now = System.currentTimeMillis()
                val stateKey = opts.key ?: "AudioEngine:${level.name}"
                val state = AppLog.states.getOrPut(stateKey) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                val onceKey = opts.onceKey
                if (onceKey == null || AppLog.onceKeys.add(onceKey)) {
                    val everyNth = opts.everyNth
                    if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) {
                        return
                    }
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample == null || !(sample >= 0.0) || !(sample <= 1.0) ||
                        !(ThreadLocalRandom.current().nextDouble() > sample)
                    ) {
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return
                            }
                        }
                        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                            state.suppressed.incrementAndGet()
                            return
                        }
                        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            val text = message()
                            if (text == AppLog.lastMsgMap[stateKey]) {
                                state.suppressed.incrementAndGet()
                                return
                            }
                            AppLog.emitWithState(level, "AudioEngine", opts, now, state, stateKey, text)
                            return
                        }
                        AppLog.emitWithState(level, "AudioEngine", opts, now, state, stateKey, message())
                        return
                    }
                }
            }
        } catch (e: Throwable) {
            val opts = AppLog.Opts(throwable = e)
            val level = AppLog.Level.ERROR
            val cfg = AppLog.cfg
            run logging@{
                if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("AudioEngine", level)) {
                    val now = System.currentTimeMillis()
                    val stateKey = opts.key ?: "AudioEngine:${level.name}"
                    val state = AppLog.states.getOrPut(stateKey) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    val onceKey = opts.onceKey
                    if (onceKey == null || AppLog.onceKeys.add(onceKey)) {
                        val everyNth = opts.everyNth
                        if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) {
                            return@logging
                        }
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample == null || !(sample >= 0.0) || !(sample <= 1.0) ||
                            !(ThreadLocalRandom.current().nextDouble() > sample)
                        ) {
                            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                                if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                    state.windowStart.set(now)
                                    state.tokens.set(cfg.burstAllow)
                                }
                                if (state.tokens.getAndDecrement() <= 0) {
                                    state.tokens.incrementAndGet()
                                    state.suppressed.incrementAndGet()
                                    return@logging
                                }
                            }
                            val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                            if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                                state.suppressed.incrementAndGet()
                            } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                                if ("Failed to stop native audio engine" == AppLog.lastMsgMap[stateKey]) {
                                    state.suppressed.incrementAndGet()
                                } else {
                                    AppLog.emitWithState(
                                        level, "AudioEngine", opts, now, state, stateKey,
                                        "Failed to stop native audio engine"
                                    )
                                }
                            } else {
                                AppLog.emitWithState(
                                    level, "AudioEngine", opts, now, state, stateKey,
                                    "Failed to stop native audio engine"
                                )
                            }
                        }
                    }
                }
            }
            _audioEngineReady.value = false
        }
    }

    fun stopPitchDetection() {
        // Same guard as in startPitchDetection. The flag is cleared before the service is stopped,
        // so it stays false even if stop throws.
        if (!isPitchRunning) return
        isPitchRunning = false
        pitchDetectionService.stop()
        val opts = AppLog.Opts("pitch_stop", 1000L)
        val level = AppLog.Level.INFO
        val cfg = AppLog.cfg
        if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("TunerVM", level)) {
            val now = System.currentTimeMillis()
            val stateKey = opts.key ?: "TunerVM:${level.name}"
            val state = AppLog.states.getOrPut(stateKey) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            if (onceKey == null || AppLog.onceKeys.add(onceKey)) {
                val everyNth = opts.everyNth
                if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) {
                    return
                }
                val sample = opts.sample ?: cfg.sampling[level]
                if (sample == null || !(sample >= 0.0) || !(sample <= 1.0) ||
                    !(ThreadLocalRandom.current().nextDouble() > sample)
                ) {
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return
                        }
                    }
                    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                        state.suppressed.incrementAndGet()
                        return
                    }
                    if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        if ("Pitch detection STOP" == AppLog.lastMsgMap[stateKey]) {
                            state.suppressed.incrementAndGet()
                            return
                        }
                        AppLog.emitWithState(level, "TunerVM", opts, now, state, stateKey, "Pitch detection STOP")
                        return
                    }
                    AppLog.emitWithState(level, "TunerVM", opts, now, state, stateKey, "Pitch detection STOP")
                }
            }
        }
    }


    // ===================== 音高/音分计算 =====================
    private fun frequencyToPitch(frequency: Float): Triple<String, Int, Float> {
        // A frequency that is zero, negative, NaN or infinite returns "-", octave 4 and -100
        // cents, which onPitchDetected treats as an invalid frame.
        if (frequency <= 0f || !frequency.isFinite()) return Triple("-", 4, -100f)
        // 相对 A4 的 MIDI 音高（A4 = 69）
        val midi = ln((frequency.toDouble() / _uiState.value.a4Hz.coerceAtLeast(1)).coerceAtLeast(1e-9)) *
            12.0 / ln(2.0) + 69.0
        val nearest = midi.roundToInt()
        // Adding 12 before the second modulo keeps the index within 0..11 even for negative MIDI
        // numbers.
        val noteIndex = (nearest % 12 + 12) % 12
        val name = NoteUtils.internalNotes[noteIndex]
        // Cents measure the distance to the nearest semitone, so they stay within −50..+50.
        return Triple(name, nearest / 12 - 1, ((midi - nearest) * 100.0).toFloat())
    }

    /**
     * The semitone distance from A4 is (octave − 4)·12, plus the pitch-class index difference to
     * A, plus the offset cents divided by 100, and the frequency is a4Hz·2^(distance/12). For A5
     * at 440 the distance is 12, giving 880 Hz. For A4 under "固定音分" with an offset of 10 cents for
     * A, the distance is 0.1, giving about 442.55 Hz.
     */
    private fun computeIdealFreqHz(
        stableNote: String,
        stableOctave: Int,
        a4Hz: Int,
        temperamentLabel: String,
        centsOffsets: List<Float>,
        transposeSemitones: Int
    ): Float {
        // 音名无法识别时直接返回 0。
        val aIndex = NoteUtils.nameToIndex("A")
        // The name is normalized before lookup; an unrecognized name returns 0 at once, and
        // callers store that as no target.
        val inClassIdx = NoteUtils.nameToIndex(NoteUtils.normalizeNoteName(stableNote)).let {
            if (it >= 0) it else return 0f
        }
        // "固定音分" takes the offset of the note itself, "相对音分" takes the offset of the note moved
        // down by the transposition, and any other label takes none. An index of -1 or beyond the
        // list also gives 0.
        val centRaw = when (temperamentLabel) {
            "固定音分" -> centsOffsets.getOrNull(inClassIdx) ?: 0f
            "相对音分" -> {
                val nominal = NoteUtils.transposeNoteOctave(stableNote, stableOctave, -transposeSemitones)
                val idx = NoteUtils.nameToIndex(nominal.note).takeIf { it >= 0 } ?: -1
                centsOffsets.getOrNull(idx) ?: 0f
            }
            else -> 0f
        }
        val mappedOct = stableOctave - 4
        val k = mappedOct * 12 + (inClassIdx - aIndex)
        val semi = k + centRaw / 100f
        return (a4Hz * 2.0.pow(semi / 12.0)).toFloat()
    }

    /**
     * Unlike onPitchDetected, this needs no pitch frame: it uses the stable note already in the
     * state. It reads a snapshot first and writes the result into the latest state, storing a
     * value that is not finite or not positive as 0.
     */
    internal fun recomputeIdealFromState() {
        val s = _uiState.value
        val rawIdeal = computeIdealFreqHz(
            stableNote = s.stableNote,
            stableOctave = s.stableOctave,
            a4Hz = s.a4Hz,
            temperamentLabel = s.temperamentLabel,
            centsOffsets = s.centsOffsets,
            transposeSemitones = s.transposeSemitones
        )
        // A lambda, so the string is formatted only when the dedup check or the emit needs it.
        val message = {
            "ideal recompute: stable=${s.stableNote}${s.stableOctave} " +
                    "a4=${s.a4Hz} temper=${s.temperamentLabel} transpose=${s.transposeSemitones} " +
                    "-> $rawIdeal"
        }
        val opts = AppLog.Opts("ideal_freq", 2000L)
        val level = AppLog.Level.DEBUG
        val cfg = AppLog.cfg
        // Same gate sequence as in attachContext, at DEBUG level.
        run logging@{
            if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("TunerVM", level)) {
                val now = System.currentTimeMillis()
                val stateKey = opts.key ?: "TunerVM:${level.name}"
                val state = AppLog.states.getOrPut(stateKey) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                val onceKey = opts.onceKey
                if (onceKey == null || AppLog.onceKeys.add(onceKey)) {
                    val everyNth = opts.everyNth
                    if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) {
                        return@logging
                    }
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample == null || !(sample >= 0.0) || !(sample <= 1.0) ||
                        !(ThreadLocalRandom.current().nextDouble() > sample)
                    ) {
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@logging
                            }
                        }
                        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            val text = message()
                            if (text == AppLog.lastMsgMap[stateKey]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                AppLog.emitWithState(level, "TunerVM", opts, now, state, stateKey, text)
                            }
                        } else {
                            AppLog.emitWithState(level, "TunerVM", opts, now, state, stateKey, message())
                        }
                    }
                }
            }
        }
        _uiState.update {
            val cleanIdeal =
                if (rawIdeal.isFinite() && rawIdeal > 0f) rawIdeal else 0f
            it.copy(idealNoteFreqHz = cleanIdeal)
        }
    }


    // 取消上一次任务，并在协程中更新标题文本。
    private fun scheduleTextUpdates(stableNote: String, stableOctave: Int, cents: Float) {
        // Cancelling first means a frame that arrives while the previous update is still in its 25
        // ms delay replaces that update.
        textUpdateJob?.cancel()
        // Launched in viewModelScope, so the write runs on that scope's dispatcher and is dropped
        // once the ViewModel is cleared.
        textUpdateJob = viewModelScope.launch {
            // 标题已准备好时略微延后更新
            if (firstTitlePrepared) {
                delay(25L)
            }

            // Transposition and notation are read when the job runs, not when it was scheduled, so
            // a settings change made during the delay is already reflected.
            val transposeSemitones = _uiState.value.transposeSemitones
            val transposed = NoteUtils.transposeNoteOctave(
                stableNote,
                stableOctave,
                -transposeSemitones
            )
            val displayedNote = getDisplayNote(transposed.note, _uiState.value.notationMode)
            val (baseNote, accidental) = splitDisplayForTitle(displayedNote)
            val statusDesc = _uiState.value.displayedStatusDesc

            // The prev fields receive the values being replaced, so after two updates with the
            // same note, prev and current match. The status description read just before is
            // written back, and the one present at write time moves to prevDisplayedStatusDesc.
            _uiState.update { state ->
                state.copy(
                    displayBaseNote = baseNote,
                    displayAccidental = accidental,
                    displayOctave = transposed.octave,
                    // 旧的显示值保留到 prev* 字段
                    prevDisplayBaseNote = state.displayBaseNote,
                    prevDisplayAccidental = state.displayAccidental,
                    prevDisplayOctave = state.displayOctave,
                    displayedStatusDesc = statusDesc,
                    prevDisplayedStatusDesc = state.displayedStatusDesc
                )
            }
        }
    }

    /**
     * 立即根据当前稳定音名写入标题文本。
     */
    internal fun scheduleTextUpdatesImmediate() {
        // Runs synchronously, without the delay. A job already scheduled by scheduleTextUpdates
        // isn't cancelled and still writes its own values when its delay ends. The status
        // description fields are left untouched.
        val s = _uiState.value
        val t = NoteUtils.transposeNoteOctave(s.stableNote, s.stableOctave, -s.transposeSemitones)
        val displayed = getDisplayNote(t.note, s.notationMode)
        val (base, acc) = splitDisplayForTitle(displayed)
        _uiState.update { state ->
            state.copy(
                displayBaseNote = base,
                displayAccidental = acc,
                displayOctave = t.octave,
                prevDisplayBaseNote = state.displayBaseNote,
                prevDisplayAccidental = state.displayAccidental,
                prevDisplayOctave = state.displayOctave
            )
        }
    }

    /**
     * Only a single trailing ♯ or ♭ is split off, e.g. "F♯" gives ("F", "♯") and "G" gives ("G",
     * "").
     */
    private fun splitDisplayForTitle(note: String): Pair<String, String> {
        return when {
            note.endsWith("♯") -> note.dropLast(1) to "♯"
            note.endsWith("♭") -> note.dropLast(1) to "♭"
            else -> note to ""
        }
    }



    fun updateLayout(widthDp: Float, heightDp: Float) {
        // The dial takes 90% of the width or half of the height left after 50 dp, whichever is
        // smaller; 400 × 900 dp gives min(360, 425) = 360 dp.
        val outerDiameter = min(0.9f * widthDp, (heightDp - 50) * 0.5f)
        val noteButtonInfos = calculateNoteButtonInfos(outerDiameter)
        _uiState.update { state ->
            state.copy(
                layout = state.layout.copy(
                    dialDiameter = outerDiameter.dp,
                    noteButtonInfos = noteButtonInfos
                )
            )
        }
    }

    private fun calculateNoteButtonInfos(outerDiameter: Float): List<NoteButtonInfo> {
        // Buttons sit on a circle at 75% of the dial radius; a 360 dp dial gives 180 · 0.75 = 135.
        val buttonRadius = (outerDiameter / 2f) * 0.75f
        return NoteUtils.getInternalNotes().mapIndexed { index, note ->
            // 每个音名间隔 30°，从 -90° 开始，换算为弧度
            val angle = (index * 30f - 90f) * 0.017453292f
            val x = cos(angle) * buttonRadius
            val y = sin(angle) * buttonRadius
            // The key embeds the diameter and radius, so every button gets a new key whenever the
            // layout size changes.
            NoteButtonInfo(
                note = note,
                x = x,
                y = y,
                key = "note_${index}_${outerDiameter}_${buttonRadius}"
            )
        }
    }



    fun onPitchMeasured(timeMs: Long, cents: Float, noteLabel: String) {
        // Cents are clamped to ±50 for the plot, so a value of 73 is stored as 50.
        val clampedCentsValue = cents.coerceIn(-50f, 50f)

        // The window is measured from the new point's time: at timeMs 20 000, points before 12 000
        // are dropped. The new point is then appended, and the oldest points are cut until at most
        // 800 remain.
        val cutoffTime = timeMs - historyWindowMs
        val updatedPoints = _pitchHistory.value
            .asSequence()
            .filter { it.timeMs >= cutoffTime }
            .toMutableList()

        updatedPoints.add(PitchPoint(timeMs, clampedCentsValue, noteLabel))

        if (updatedPoints.size > maxPoints) {
            updatedPoints.subList(0, updatedPoints.size - maxPoints).clear()
        }
        // A new list is assigned; because its content differs from the old list, the flow emits.
        _pitchHistory.value = updatedPoints
    }

    fun clearPitchHistory(beforeMs: Long? = null) {
        // Null clears everything. A timestamp keeps only points at or after it, so 5 000 keeps a
        // point at 5 000 and drops one at 4 999.
        _pitchHistory.value = beforeMs?.let { timestamp ->
            _pitchHistory.value.filter { it.timeMs >= timestamp }
        } ?: emptyList()

        val log = AppLog
        val opts = AppLog.Opts("pitch_history_clear", 2000L)
        val level = AppLog.Level.DEBUG
        val cfg = log.cfg
        // Same gate sequence as in attachContext, written as early returns. The message includes
        // beforeMs, so clears with different cut-offs pass the dedup check.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("TunerVM", level)) {
            return
        }
        val now = System.currentTimeMillis()
        val stateKey = opts.key ?: "TunerVM:${level.name}"
        val state = log.states.getOrPut(stateKey) {
            AppLog.KeyState(
                tokens = AtomicInteger(cfg.burstAllow),
                windowStart = AtomicLong(now)
            )
        }
        val onceKey = opts.onceKey
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) {
            return
        }
        val everyNth = opts.everyNth
        if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) {
            return
        }
        val sample = opts.sample ?: cfg.sampling[level]
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) {
            return
        }
        // 突发限流：窗口到期后补满令牌
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }
        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
            state.suppressed.incrementAndGet()
            return
        }
        val message = "Pitch history cleared before=${beforeMs}"
        // 去重窗口内相同消息不再输出
        if (cfg.dedupWindowMs > 0L &&
            now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
            message == log.lastMsgMap[stateKey]
        ) {
            state.suppressed.incrementAndGet()
            return
        }
        log.emitWithState(level, "TunerVM", opts, now, state, stateKey, message)
    }
    fun ensureHeatmapSurface(wPx: Int, hPx: Int, stretch: Boolean) {
        // Sizes that are not positive are ignored. A size equal to the current bitmap leaves the
        // bitmap and the write column untouched, whatever stretch is.
        if (wPx <= 0 || hPx <= 0) return
        val old = _heatmapBitmap.value
        // The first call creates a blank ARGB_8888 bitmap and starts writing at column 0.
        if (old == null) {
            _heatmapBitmap.value = Bitmap.createBitmap(wPx.coerceAtLeast(1), hPx.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            _heatmapWriteX.value = 0
            // ===== 日志源头降噪 =====
            AppLog.i("TunerVM", "Heatmap surface init ${wPx}x${hPx}", key = "heatmap_surface", minIntervalMs = 1000L)
            return
        }
        if (old.width != wPx || old.height != hPx) {
            val newBmp = Bitmap.createBitmap(wPx.coerceAtLeast(1), hPx.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val c = android.graphics.Canvas(newBmp)
            // With stretch, the whole old image is scaled into the new size; otherwise the
            // bottom-right overlap is copied unscaled.
            if (stretch) {
                val dst = android.graphics.Rect(0, 0, newBmp.width, newBmp.height)
                c.drawBitmap(old, null, dst, null)
            } else {
                // 保留右下角对齐的重叠区域
                val cw = minOf(old.width, newBmp.width)
                val ch = minOf(old.height, newBmp.height)
                val srcRect = android.graphics.Rect(old.width - cw, old.height - ch, old.width, old.height)
                val dstRect = android.graphics.Rect(newBmp.width - cw, newBmp.height - ch, newBmp.width, newBmp.height)
                c.drawBitmap(old, srcRect, dstRect, null)
            }
            _heatmapBitmap.value = newBmp
            // Moves the write column with the right-aligned content and keeps it inside the new
            // width; e.g. column 350 at old width 400, new width 300 becomes 250.
            val shift = if (stretch) 0 else newBmp.width - old.width
            _heatmapWriteX.value = ((_heatmapWriteX.value + shift) % newBmp.width + newBmp.width) % newBmp.width
            // ===== 日志源头降噪 =====
            AppLog.i("TunerVM", "Heatmap resize ${old.width}x${old.height} -> ${wPx}x${hPx}", key = "heatmap_resize", minIntervalMs = 1000L)
        }
    }

    fun writeHeatmapColumn(colors: IntArray) {
        // Does nothing until ensureHeatmapSurface has created a bitmap, and ignores a column whose
        // length doesn't match the bitmap height.
        val bmp = _heatmapBitmap.value ?: return
        if (colors.size != bmp.height) return
        val x = _heatmapWriteX.value
        // Writes one pixel column at the write index with stride 1, so colors[0] lands in the top
        // row.
        bmp.setPixels(colors, 0, 1, x, 0, 1, bmp.height)
        _heatmapWriteX.value = (x + 1) % bmp.width
    }

    fun clearHeatmap() {
        // eraseColor(0) sets every pixel to transparent black in the same bitmap, so heatmapBitmap
        // keeps its reference and doesn't emit for the clear.
        _heatmapBitmap.value?.eraseColor(0)
        _heatmapWriteX.value = 0
        // ===== 日志源头降噪 =====
        AppLog.d("TunerVM", "Heatmap cleared", key = "heatmap_clear", minIntervalMs = 2000L)
    }

    fun setFftPrecision(n: Int) { // ===== FFT正式化 =====
        // Requests are clamped and rounded to a power of two, e.g. 3000 becomes 2048 (952 below
        // against 1096 above) and 20000 becomes 16384. An unchanged size returns before logging.
        val clamped = n.coerceIn(512, 16384)
        val pow2 = toPow2(clamped)
        if (pow2 == wantedFftN) return
        wantedFftN = pow2 // 记住想要的 FFT 大小

        // 日志降噪：同一类 key，1s 内只记一次
        AppLog.i("TunerVM", "FFT size -> $pow2", key = "fft_size", minIntervalMs = 1000L)

        // 分析器正在跑就“即时应用”；没跑就不碰底层
        if (analyzerEnabled) {
            // A native failure is only logged, and wantedFftN keeps the new size anyway. While the
            // analyzer is off, the next startFftAnalysis replaces the stored size with the style's
            // preferred size.
            runCatching { NativeBridge.setFftSize(pow2) }   // ===== 调用 Native =====
                .onFailure { AppLog.w("TunerVM", "setFftSize failed: ${it.message}", key = "fft_setsize_err", minIntervalMs = 3000L, throwable = it) }
        }
    }
        /* ===== persisted FFT chosen for a style (4096 default, 512 for DialMeter) ===== */
        fun preferredFftForStyle(style: TunerMidStyle): Int {
            // Blocks on DataStore even for DIALMETER, whose size is fixed at 512. A stored 5000
            // for SPECTRUM ends as 4096 after clamping and rounding.
            val prefs = runBlocking { getAppDataStore(getApplication<Application>()).data.first() }
            val n = when (style) {
                TunerMidStyle.DIALMETER -> 512
                TunerMidStyle.SPECTRUM  -> prefs[PrefKeys.SPECTRUM_FFT_N] ?: 4096
                TunerMidStyle.HEATMAP   -> prefs[PrefKeys.HEATMAP_FFT_N]  ?: 4096
                else                    -> 4096
            }
            return toPow2(n.coerceIn(512, 16384))
        }

        fun writeHeatmapColumnBuffer(buf: ByteBuffer) {
            val bmp = _heatmapBitmap.value ?: return
            val h = bmp.height
            // The buffer must hold at least one 4-byte pixel per row; with fewer bytes remaining,
            // the column is skipped and the write index stays put.
            if (buf.remaining() < h * 4) return
            val x = _heatmapWriteX.value
            // The native blit is tried first. If it throws, the column is copied through an
            // IntBuffer view, whose byte order follows the buffer's, and mark with reset returns
            // the view to its starting position.
            runCatching {
                NativeBridge.blitHeatmapColumnFromDirectBuffer(bmp, x, buf, h)
            }.getOrElse {
                // native blit failed: copy the column through setPixels instead
                val arr = IntArray(h)
                val intBuf = buf.asIntBuffer()
                intBuf.mark(); intBuf.get(arr); intBuf.reset()
                bmp.setPixels(arr, 0, 1, x, 0, 1, h)
            }
            // The write index advances after either path and wraps at the bitmap width.
            _heatmapWriteX.value = (x + 1) % bmp.width
        }

    /* fft precision (floor auto-set on first selection) */
    fun startFftAnalysis(style: TunerMidStyle) {
        val wanted = preferredFftForStyle(style)

        // On first enable, the profile and size are set, then the whole native setup runs inside
        // one runCatching, and analyzerEnabled becomes true only if every call in it succeeded. A
        // failure of setFftSize itself is dropped and doesn't stop the setup.
        if (!analyzerEnabled) {
            setUiProfileForStyle(style)
            wantedFftN = wanted

            runCatching { NativeBridge.setFftSize(wanted) }

            runCatching {
                // If the sample-rate query fails, 48 000 is used as the analysis rate.
                val sr = runCatching { NativeBridge.getSampleRateHz() }.getOrDefault(48_000)
                NativeBridge.setAnalysisSampleRate(sr)

                NativeBridge.setSpectrumDbfs(true)
                NativeBridge.setSpectrumFloorDb(persistedFloorForStyleBlocking(style))

                // >>> FORCE a U8 rebuild for current FFT size by toggling off/on
                NativeBridge.enableQuantizedU8(false)
                NativeBridge.enableQuantizedU8(true)

                NativeBridge.setAnalyzerEnabled(true)
                analyzerEnabled = true
            }.onSuccess {
                AppLog.i("TunerVM", key = "analyzer_on", minIntervalMs = 1_000) {
                    "Analyzer ENABLED (style=$style, fftN=$wanted, floor=${persistedFloorForStyleBlocking(style)}, u8=rebuild)"
                }
            }.onFailure { e ->
                AppLog.w("TunerVM", e, key = "analyzer_on_fail") { "Analyzer enable failed: ${e.message}" }
            }
        } else {
            // When the analyzer is already running, only the profile, the size and the dBFS path
            // and floor are updated. setFftPrecision applies the size natively because the flag is
            // set, and exceptions from the floor setup reach the caller.
            setUiProfileForStyle(style)
            setFftPrecision(wanted)

            val floor = persistedFloorForStyleBlocking(style)
            ensureSpectrumPathConfigured(floor)
            AppLog.i("TunerVM", key = "analyzer_on", minIntervalMs = 1_000) {
                "Analyzer ENABLED (style=$style, fftN=$wanted, floor=$floor, u8=rebuild)"
            }
        }
    }
    fun setUiProfileForStyle(style: TunerMidStyle) {
        // HEATMAP selects profile slot 1 and every other style slot 0. The other two arguments are
        // passed as 0, and a native failure is dropped.
        val wantHeatmap = style == TunerMidStyle.HEATMAP

        runCatching {
            NativeBridge.setFftUiProfile(if (wantHeatmap) 1 else 0, 0, 0)
        }
        AppLog.d("TunerVM", AppLog.Level.DEBUG,
            AppLog.Opts("fft_ui_profile", 2000L)
        ) { "FFT UI profile slot=${if (wantHeatmap) 1 else 0} style=$style" }
    }

    // Rounds to the nearest power of two within [512, 16384]; ties go to the smaller one.
    fun toPow2(x: Int): Int {
        // Finds the smallest power of two p that is at least the clamped value, then picks p or
        // p/2, whichever is nearer. 768 lies 256 from both 512 and 1024 and gives 512, 6000 gives
        // 4096, and 512 stays 512 because p/2 = 256 is below the floor.
        val clamped = x.coerceIn(512, 16384)
        var p = 1
        while (p < clamped) p = p shl 1
        val prev = p shr 1
        return if (prev >= 512 && (clamped - prev) <= (p - clamped)) prev else p
    }

    override fun onCleared() {
        // Teardown order: the analyzer is turned off, pitch detection stopped, the reference tone
        // stopped, the native engine stopped and the bitmap dropped. The tone and engine stops are
        // each wrapped, so a throw from one doesn't skip the next.
        super.onCleared()
        stopFftAnalysis()
        stopPitchDetection()
        runCatching { refToneAudio.stop() }
        runCatching { NativeBridge.stopAudioEngineSafely() }
        _heatmapBitmap.value = null
        AppLog.d("TunerVM", AppLog.Level.INFO,
            AppLog.Opts(null, null, null, null, "vm_cleared")
        ) { "TunerViewModel cleared" }
    }
    /**
     * Only these three styles use FFT data; every other mid style returns false.
     */
    private fun TunerMidStyle.needsFft(): Boolean =
        this == TunerMidStyle.SPECTRUM || this == TunerMidStyle.HEATMAP || this == TunerMidStyle.DIALMETER
}
