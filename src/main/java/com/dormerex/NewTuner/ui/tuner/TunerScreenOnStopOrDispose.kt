/*
 * Stops the view model's FFT and pitch analysis when the tuner screen stops or leaves composition.
 * On a stop that is not a configuration change, it also releases audio focus, clears the
 * reference-tone flag, stops the tone and the native engine, and tells MetronomeBgPlayback the UI
 * is gone.
 */
package com.dormerex.NewTuner.ui.tuner

import android.app.Activity
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.audio.AppAudioFocusManager
import com.dormerex.NewTuner.audio.RefToneAudio
import com.dormerex.NewTuner.ui.metronome.MetronomeBgPlayback
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleStartStopEffectScope

class TunerScreenOnStopOrDispose(
    private val scope: LifecycleStartStopEffectScope,
    private val viewModel: TunerViewModel,
    private val activity: Activity?,
    private val focusManager: AppAudioFocusManager,
    private val focusOwnerId: String,
    private val refToneAudio: RefToneAudio
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        // Analysis stops even during a configuration change; only the audio teardown below is
        // skipped.
        viewModel.stopFftAnalysis()
        viewModel.stopPitchDetection()

        // ✅ 关键：不是旋转/Fold 造成的 stop，才 release 音频焦点与硬停引擎
        val isConfigChange = activity?.isChangingConfigurations == true

        if (!isConfigChange) {
            focusManager.release(focusOwnerId)
            viewModel.onRefTonePlayToggled(false) // 确保标志位归零
            // runCatching keeps a failing tone stop from skipping the engine stop and the
            // metronome notice.
            runCatching { refToneAudio.stop() }
            runCatching { NativeBridge.stopAudioEngineSafely() }
            MetronomeBgPlayback.markUiGoneWhileMetronomePlaying()
        }
    }
}
