package com.dormerex.NewTuner.data

import androidx.compose.ui.graphics.Color
import com.dormerex.NewTuner.services.NotationKey

/**
 * 仪表盘 UI 状态数据类 (UI Dashboard State Data Class)
 *
 * 包含用于渲染调音器实时界面的所有状态字段，如当前音名、频率偏差、电平以及各种动画脉冲。
 *
 * @property displayBaseNote 当前音符的基本字母名（如 "C", "G"）
 * @property displayAccidental 升降号或还原号装饰
 * @property displayOctave 当前八度数
 * @property centsOffset 以音分（Cents）为单位的实时偏离数值
 * @property inputLevel 麦克风输入的环境力度电平
 * @property flatPulse 偏低视觉动画脉冲强度
 * @property sharpPulse 偏高视觉动画脉冲强度
 * @property perfectPulse 音准完美对准时的脉冲光圈
 * @property selectedTabIndex 当前选中的底栏导航索引
 * @property refNote 参考音调字母
 * @property refOctave 参考音调八度
 * @property isRefTonePlaying 参考器输出是否在播放中
 * @property layout 用于适配不同设备屏幕尺寸的约束参数
 * @property accentColor 主题强调色
 * @property isGuideTonePlaying 参考引导音器是否正在发声
 * @property refDisplayBaseNote 参考音显示的基本音名
 * @property refDisplayAccidental 参考音显示的升降号
 * @property guideTargetNote 引导音的目标音名
 * @property guideTargetOctave 引导音的目标八度 (如 4)
 */
data class TunerUiState(
    val displayBaseNote: String = "C",
    val displayAccidental: String = "",
    val displayOctave: Int = 4,
    val centsOffset: Float = 0f,
    val inputLevel: Float = 0f,
    val prevDisplayBaseNote: String = "C",
    val prevDisplayAccidental: String = "",
    val prevDisplayOctave: Int = 4,
    val displayedStatusDesc: String = "完美音准",
    val prevDisplayedStatusDesc: String = "完美音准",
    val flatPulse: Float = 1f,
    val sharpPulse: Float = 1f,
    val perfectPulse: Float = 1f,
    val selectedTabIndex: Int = 0,
    val refNote: String = "A",
    val refOctave: Int = 4,
    val isRefTonePlaying: Boolean = false,
    val lastInternalNote: String = "A",
    
    // 参考音显示 (Reference Note Display)
    val refDisplayBaseNote: String = "A",
    val refDisplayAccidental: String = "",

    val hasPermission: Boolean = true,
    val showPermissionRationale: Boolean = false,
    val isAudioFocusGranted: Boolean = false,
    val showConsentDialog: Boolean = false,
    val layout: LayoutParams = LayoutParams(),
    val accentColor: Color = Color(0xFFFFC300),
    
    // UI Prefs (界面偏好 UI Preferences)
    val notationMode: NotationKey = NotationKey.EN,
    val waveformLabel: String = "正弦波",     // 波形标签 Waveform Label
    val refToneEngineLabel: String = "自动", // 系统引擎标签 Audio Engine Label
    val refPitchMode: String = "固定音高",    // 参考音模式
    val a4Hz: Int = 440,
    val transposeSemitones: Int = 0,
    val temperamentLabel: String = "十二平均律",
    val temperamentName: String = "十二平均律",
    
    val centsOffsets: List<Float> = List(12) { 0f },
    val smoothedCents: Float = 0f,
    val smoothedLevel: Float = 0f,
    val stableNote: String = "C",
    val stableOctave: Int = 4,
    val lastRawNote: String = "C",
    val lastRawOctave: Int = 4,
    val noteStableCount: Int = 0,
    val detectedFreqHz: Float = 0f,
    val idealNoteFreqHz: Float = 0f,
    val currentInstrument: String = "吉他",

    // Guide Tone Engine (参考引导音引擎 Reference Guide Tone Generator)
    val isGuideTonePlaying: Boolean = false,
    val guideTargetNote: String? = null,
    val guideTargetOctave: Int? = null,

    // 标题与稳定音（调音页）
    val currentNote: String = "C",
    val currentOct: String = "",
    val currentOctInt: Int = 4,
    val currentNoteTitle: String = "C",
    val currentOctTitle: String = "",
    val lastStableNote: String = "C",
    val lastStableOct: Int = 4,
    val statusHysteresis: String = "",
    val dampingMode: String = "中",
    val isListening: Boolean = false,
    val showTamburoOverlay: Boolean = false,
    val tamburoOverlayData: List<Float>? = null,
    val tamburoOverlayTitle: String? = null,

    // 界面与提示音偏好
    val keepScreenOn: Boolean = false,
    val showTestButton: Boolean = false,
    val showScaleButtons: Boolean = false,
    val showClearButton: Boolean = false,
    val toneHighSensitivity: Boolean = false,
    val maxRecordings: Int = 0,
    val receiverArrivalToggles: Map<String, Boolean> = emptyMap(),
    val useNoise: Boolean = false,
    val playBeepOnStable: Boolean = false,
    val beepOnA4: Boolean = false,
    val frontEndAgcEnabled: Boolean = false,
    val frontEndGainDb: Float = 0f,
    val hfBuiltInName: String = ""
)
