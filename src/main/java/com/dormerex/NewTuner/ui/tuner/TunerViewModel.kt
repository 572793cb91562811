package com.dormerex.NewTuner.ui.tuner

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.audio.RefToneAudio
import com.dormerex.NewTuner.audio.SamplePrewarmState
import com.dormerex.NewTuner.audio.sharedRefToneAudio
import com.dormerex.NewTuner.core.GlobalState
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.TunerMidStyle
import com.dormerex.NewTuner.data.TunerTopStyle
import com.dormerex.NewTuner.data.TunerUiState
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.services.PitchDetectionService
import com.dormerex.NewTuner.ui.components.PitchPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking

class TunerViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        private const val TAG = "TunerVM"
        private const val FFT_DEFAULT = 4096
        private const val FFT_MIN = 512
        private const val FFT_MAX = 16384
    }

    /** 音频状态（震荡器相关） */
    val refToneAudio: RefToneAudio = sharedRefToneAudio
    val samplePrewarmState: StateFlow<SamplePrewarmState> = refToneAudio.samplePrewarmState

    /* UI 基础流 */
    private val _uiState = MutableStateFlow(buildInitialUiState())
    val uiState: StateFlow<TunerUiState> = _uiState.asStateFlow()

    /** 高精度模式开关 */
    private val _highPrecision = MutableStateFlow(false)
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
    private val _topStyle = MutableStateFlow(initTopStyle())
    val topStyle = _topStyle.asStateFlow()
    /** 中部样式 */
    private val _midStyle = MutableStateFlow(initMidStyle())
    val midStyle: StateFlow<TunerMidStyle> = _midStyle.asStateFlow()

    private fun initTopStyle(): TunerTopStyle {
        val cachedName = GlobalState.preloadedSettings?.tunerTopStyleName
        if (cachedName != null) {
            // valueOf throws on a name that is not a constant. runCatching catches it, and the
            // code falls through to the DataStore read. A valid name returns from the function
            // directly.
            runCatching { return TunerTopStyle.valueOf(cachedName) }
        }
        // 回退到同步读取（内存缓存未就绪时）
        val name = runBlocking {
            getApplication<Application>().appDataStore.data.first()[PrefKeys.TUNER_TOP_STYLE] ?: "TITLE"
        }
        // An unknown stored name falls back to TITLE instead of failing construction.
        return runCatching { TunerTopStyle.valueOf(name) }.getOrDefault(TunerTopStyle.TITLE)
    }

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

    private val historyWindowMs = 8_000L
    private val maxPoints = 800

    /* 设置项 */
    private val _keepScreenOn = MutableStateFlow(false)
    val keepScreenOn = _keepScreenOn.asStateFlow()

    private val _landscapeEnabled = MutableStateFlow(false)
    val landscapeEnabled = _landscapeEnabled.asStateFlow()

    private val _refEqEnabled = MutableStateFlow(true)
    val refEqEnabled = _refEqEnabled.asStateFlow()

    private val pitchDetectionService = PitchDetectionService(app.applicationContext)
    private var isPitchRunning = false
    private var wantedFftN = FFT_DEFAULT
    private var dampingParams = paramsOf(parseDampingMode("中"))
    private var analyzerEnabled = false
    /**
     * These filters read dampingParams as they are built, so they must stay declared after it. At
     * that point they carry the "中" defaults.
     */
    private val centsLp = OnePoleLowpass(dampingParams.alphaCents)
    private val levelLp = OnePoleLowpass(dampingParams.alphaLevel)
    private val stabilizer = NoteStabilizer(dampingParams.noteStableFrames)
    private val statusHz = StatusHysteresis()
    private var textUpdateJob: Job? = null
    private var firstTitlePrepared = false

    private val _audioEngineReady = MutableStateFlow(false)
    val audioEngineReady: StateFlow<Boolean> = _audioEngineReady

    /* 热力图：Bitmap 流 */
    private val _heatmapBitmap = MutableStateFlow<Bitmap?>(null)
    val heatmapBitmap: StateFlow<Bitmap?> = _heatmapBitmap.asStateFlow()

    /** 热力图写入位置 */
    private val _heatmapWriteX = MutableStateFlow(0)
    val heatmapWriteX: StateFlow<Int> = _heatmapWriteX.asStateFlow()

    /**
     * The init block runs after all property initializers above. So the filters, stabilizer and
     * state flows already exist when the stored damping label is applied.
     */
    init {

        // 初始化阻尼参数
        val cachedLabel = GlobalState.preloadedSettings?.dampingLabel
        // The preloaded cache is preferred. Only without it does construction block on DataStore,
        // defaulting to "中".
        val dampingLabel = cachedLabel ?: run {
            val ctx = getApplication<Application>()
            runBlocking { ctx.appDataStore.data.first()[PrefKeys.DAMPING_MODE] ?: "中" }
        }
        onDampingLabelChanged(dampingLabel)
        // This is set only after the first damping call, so anything checking it during that call
        // still sees false.
        firstTitlePrepared = true
        AppLog.i(TAG, "TunerViewModel initialized", onceKey = "vm_init")
    }
    
    /**
     * 设置音频焦点状态
     *
     * @param granted 是否已获取音频焦点
     */
    fun setAudioFocusGranted(granted: Boolean) {
        _isAudioFocusGranted.value = granted
    }
}
