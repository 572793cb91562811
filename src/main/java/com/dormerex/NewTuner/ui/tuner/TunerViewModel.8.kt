/*
 * Holds tuner screen state: it picks the native FFT UI profile from the chosen mid-panel style,
 * rounds sizes to powers of two, and on clearing stops analysis, the reference tone and the audio
 * engine and drops the heatmap bitmap.
 */
package com.dormerex.NewTuner.ui.tuner

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.audio.RefToneAudio
import com.dormerex.NewTuner.audio.sharedRefToneAudio
import com.dormerex.NewTuner.data.TunerMidStyle
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.flow.MutableStateFlow

class TunerViewModel(application: Application) : AndroidViewModel(application) {
    private val _heatmapBitmap = MutableStateFlow<Bitmap?>(null)

    fun setUiProfileForStyle(style: TunerMidStyle) {
        val wantHeatmap = style == TunerMidStyle.HEATMAP

        runCatching {
            // Slot 1 is used only for HEATMAP and 0 for every other style; a failing native call
            // is swallowed, so the log line still runs.
            NativeBridge.setFftUiProfile(if (wantHeatmap) 1 else 0, 0, 0)
        }
        AppLog.d("TunerVM", AppLog.Level.DEBUG,
            AppLog.Opts("fft_ui_profile", 2000L)
        ) { "FFT UI profile slot=${if (wantHeatmap) 1 else 0} style=$style" }
    }

    // Rounds to the nearest power of two within [512, 16384]; ties go to the smaller one.
    fun toPow2(x: Int): Int {
        val clamped = x.coerceIn(512, 16384)
        var p = 1
        while (p < clamped) p = p shl 1
        val prev = p shr 1
        // The prev >= 512 check keeps 512 as the floor; for example, 1000 gives p=1024 and
        // prev=512, and since 488 > 24 it returns 1024.
        return if (prev >= 512 && (clamped - prev) <= (p - clamped)) prev else p
    }

    override fun onCleared() {
        super.onCleared()
        stopFftAnalysis()
        stopPitchDetection()
        // Each stop is wrapped on its own, so one that throws doesn't skip the later cleanup
        // steps.
        runCatching { refToneAudio.stop() }
        runCatching { NativeBridge.stopAudioEngineSafely() }
        _heatmapBitmap.value = null
        AppLog.d("TunerVM", AppLog.Level.INFO,
            AppLog.Opts(null, null, null, null, "vm_cleared")
        ) { "TunerViewModel cleared" }
    }

    /**
     * This refers to the top-level sharedRefToneAudio object, so stopping it in onCleared stops
     * the same player everywhere that object is used.
     */
    private val refToneAudio: RefToneAudio = sharedRefToneAudio

    private fun TunerMidStyle.needsFft(): Boolean =
        this == TunerMidStyle.SPECTRUM || this == TunerMidStyle.HEATMAP || this == TunerMidStyle.DIALMETER
}
