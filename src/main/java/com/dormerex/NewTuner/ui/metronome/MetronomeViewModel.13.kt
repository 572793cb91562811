/*
 * Declares a metronome view model whose nested data class holds the whole screen state: applied
 * tempo, tap tempo, sound, meter, per-beat accents, auto-stepping and count-limit settings,
 * subdivision, dialog drafts, playback progress and preformatted display strings. Nested enums
 * supply the count, auto-step and accent choices.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class MetronomeViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Draft fields such as subdivDraft and the autoDraft group sit beside their applied
     * counterparts, and each number has a matching text field, so both copies must be updated
     * together.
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

    /**
     * Enum order differs: TIME has ordinal 1 in CountMode but 0 in AutoMode, so ordinals from one
     * enum do not map onto the other.
     */
    enum class CountMode { BARS, TIME }
    enum class AutoMode { TIME, BARS }

/**
 * Despite its indentation, this enum sits inside the view model's braces, so outside code names it
 * MetronomeViewModel.BeatAccent.
 */
enum class BeatAccent { STRONG, SECONDARY, WEAK, REST }
}
