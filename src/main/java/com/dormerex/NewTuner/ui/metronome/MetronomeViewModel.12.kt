package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * Groups the metronome's auto-tempo, accent, count and subdivision types with the UI state
 * snapshot that uses them.
 */
class MetronomeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * MetronomeUiState keeps a separate step field for each value, autoStepBpmBars and
     * autoStepBpmTime, next to autoMode.
     */
    enum class AutoMode { TIME, BARS }
    companion object {
        /**
         * Also serves as the mode default of the private dialog draft type AutoDialogMem declared
         * below.
         */
        internal val DEFAULT_AUTO_MODE: AutoMode = AutoMode.TIME
    }
    /**
     * 自动节拍弹框 草稿 状态
     * */
    private data class AutoDialogMem(
        val visible: Boolean = false,
        val enabled: Boolean = false,
        val mode: AutoMode = DEFAULT_AUTO_MODE,
        val stepBars: Int = 0,
        val stepTime: Int = 0,
        val everyBars: Int = 0,
        val minutes: Int = 0,
        val seconds: Int = 0
    )
    /**
     * beatAccents in MetronomeUiState holds one of these levels per list entry.
     */
    enum class BeatAccent { STRONG, SECONDARY, WEAK, REST }
    /**
     * Lists BARS before TIME, the reverse of AutoMode, so the same name has a different ordinal in
     * the two enums.
     */
    enum class CountMode { BARS, TIME }
    /**
     * 节拍分割：将 1 拍（以 beat 单位 1.0 表示）细分成多个点击时刻。
     * NONE：仅拍开头触发一次（每拍一次）。
     * */
    enum class BeatSubdivision {
        NONE,
        DIV2,
        DIV3,
        DIV3_SKIP_MID,
        DIV4,
        DIV4_SKIP_MID2;

        /** Offsets within one beat in [0, 1). */
        fun offsetsInBeat(): FloatArray = when (this) {
            NONE -> floatArrayOf(0f)
            DIV2 -> floatArrayOf(0f, 0.5f)
            DIV3 -> floatArrayOf(0f, 1f / 3f, 2f / 3f)
            // Drops the middle third of DIV3, keeping 0 and 2/3.
            DIV3_SKIP_MID -> floatArrayOf(0f, 2f / 3f)
            DIV4 -> floatArrayOf(0f, 0.25f, 0.5f, 0.75f)
            // Keeps only the first and last points of DIV4, 0 and 0.75.
            DIV4_SKIP_MID2 -> floatArrayOf(0f, 0.75f)
        }
    }

    /**
     * Flat snapshot of settings, dialog drafts and playback progress; text fields such as bpmText
     * sit beside the raw values they describe, so a copy that changes bpm without bpmText leaves
     * the two out of step.
     */
    data class MetronomeUiState(
        val bpm: Int,
        val tapBpm: Int,
        val soundType: MetronomeSoundType,
        val timeSigNum: Int,
        val timeSigDen: Int,
        val beatAccents: List<BeatAccent>,
        val accentVibrateEnabled: Boolean,
        val bgPlayEnabled: Boolean,
        val autoStepBpmBars: Int,
        val autoStepBpmTime: Int,
        val autoEveryMs: Long,
        val autoEveryBars: Int,
        val autoMode: AutoMode,
        val autoEnabled: Boolean,
        val countBars: Int,
        val countTimeMs: Long,
        val countMode: CountMode,
        val beatSubdivision: BeatSubdivision,
        val subdivisionEnabled: Boolean,
        val showSubdivDialog: Boolean,
        val subdivDraft: BeatSubdivision,
        val autoDraftEnabled: Boolean,
        val showAutoDialog: Boolean,
        val autoDraftMode: AutoMode,
        val autoDraftStepBpmBars: Int,
        val autoDraftStepBpmTime: Int,
        val autoDraftEveryBars: Int,
        val autoDraftMinutes: Int,
        val autoDraftSeconds: Int,
        val isPlaying: Boolean,
        val isStopping: Boolean,
        val playStartRealtimeMs: Long,
        val playElapsedMs: Long,
        val playElapsedText: String,
        val playBar1Based: Int,
        val playBeat1Based: Int,
        val playCountDisplayText: String,
        val bpmText: String,
        val tapBpmText: String,
        val timeSignatureText: String,
        val countBarsText: String,
        val countTimeText: String,
        val showDuration: Boolean,
        val countLabelText: String,
        val countDisplayText: String,
        val autoStepText: String,
        val autoEveryText: String
    )
}
