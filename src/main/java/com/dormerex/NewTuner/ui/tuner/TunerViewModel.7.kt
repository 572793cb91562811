/*
 * Picks an FFT size for each tuner display style from stored preferences, starts or reconfigures
 * the native spectrum analyzer, and writes heatmap columns into a bitmap. startFftAnalysis gets
 * its size from preferredFftForStyle. While analyzerEnabled is false it does the full native
 * setup; once it is set, it only adjusts precision and the spectrum path. writeHeatmapColumnBuffer
 * fills one column per call at the wrapping index in _heatmapWriteX.
 */
package com.dormerex.NewTuner.ui.tuner

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.TunerMidStyle
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class TunerViewModel(application: Application) : AndroidViewModel(application) {

        // remember FFT size and whether analyzer is enabled
        private var wantedFftN: Int = 4096
        /**
         * Becomes true only after every native setup call succeeds, so a failed start is retried
         * in full on the next call.
         */
        private var analyzerEnabled: Boolean = false

        // heatmap bitmap & write pointer
        private val _heatmapBitmap = MutableStateFlow<Bitmap?>(null)
        /**
         * Column for the next write, kept below the bitmap width.
         */
        private val _heatmapWriteX = MutableStateFlow(0)

        companion object

        /* ===== persisted FFT chosen for a style (4096 default, 512 for DialMeter) ===== */
        fun preferredFftForStyle(style: TunerMidStyle): Int {
            // runBlocking blocks the calling thread until the data store emits its first
            // preferences snapshot.
            val prefs = runBlocking { getAppDataStore(getApplication<Application>()).data.first() }
            val n = when (style) {
                TunerMidStyle.DIALMETER -> 512
                TunerMidStyle.SPECTRUM  -> prefs[PrefKeys.SPECTRUM_FFT_N] ?: 4096
                TunerMidStyle.HEATMAP   -> prefs[PrefKeys.HEATMAP_FFT_N]  ?: 4096
                else                    -> 4096
            }
            // A stored 20000 is clamped to 16384 before toPow2.
            return toPow2(n.coerceIn(512, 16384))
        }

        fun writeHeatmapColumnBuffer(buf: ByteBuffer) {
            val bmp = _heatmapBitmap.value ?: return
            val h = bmp.height
            // The buffer must hold h four-byte pixels, one per row. A short buffer skips the
            // column without advancing the index.
            if (buf.remaining() < h * 4) return
            val x = _heatmapWriteX.value
            runCatching {
                NativeBridge.blitHeatmapColumnFromDirectBuffer(bmp, x, buf, h)
            }.getOrElse {
                // native blit failed: copy the column through setPixels instead
                val arr = IntArray(h)
                val intBuf = buf.asIntBuffer()
                // Reads h ints from the buffer's current position, then mark and reset move the
                // view back.
                intBuf.mark(); intBuf.get(arr); intBuf.reset()
                bmp.setPixels(arr, 0, 1, x, 0, 1, h)
            }
            // With width 300, x = 299 wraps to 0.
            _heatmapWriteX.value = (x + 1) % bmp.width
        }

    /* fft precision (floor auto-set on first selection) */
    fun startFftAnalysis(style: TunerMidStyle) {
        val wanted = preferredFftForStyle(style)

        if (!analyzerEnabled) {
            setUiProfileForStyle(style)
            wantedFftN = wanted

            // A failure here is ignored so the rest of the setup still runs.
            runCatching { NativeBridge.setFftSize(wanted) }

            runCatching {
                // Uses 48000 Hz if the sample-rate query throws.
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
            // Already running, so only the style profile, precision and spectrum path are
            // refreshed.
            setUiProfileForStyle(style)
            setFftPrecision(wanted)

            val floor = persistedFloorForStyleBlocking(style)
            ensureSpectrumPathConfigured(floor)
            AppLog.i("TunerVM", key = "analyzer_on", minIntervalMs = 1_000) {
                "Analyzer ENABLED (style=$style, fftN=$wanted, floor=$floor, u8=rebuild)"
            }
        }
    }
}
