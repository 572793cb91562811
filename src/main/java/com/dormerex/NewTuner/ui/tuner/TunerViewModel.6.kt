/*
 * Keeps a heatmap bitmap sized to the UI as a circular buffer of columns, and passes FFT size
 * requests to native code. ensureHeatmapSurface must receive positive dimensions before
 * writeHeatmapColumn has anything to draw on. Each write advances the shared write column, which
 * wraps at the bitmap width, and clearHeatmap resets that column to zero. setFftPrecision records
 * the requested size and sends it to the native layer only while analyzerEnabled is true.
 */
package com.dormerex.NewTuner.ui.tuner

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.flow.MutableStateFlow

class TunerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * When false, setFftPrecision only records the requested size and does not call the native
     * layer.
     */
    private var analyzerEnabled = false
    /**
     * Holds the last requested size; it starts at 0, and equal repeat requests return early.
     */
    private var wantedFftN = 0

    // ===== Heatmap 生命周期（与 Analyzer 无关；仅绑定 UI 尺寸分配）=====
    private val _heatmapBitmap = MutableStateFlow<Bitmap?>(null)
    /**
     * Next column to overwrite; every update takes it modulo the current bitmap width.
     */
    private val _heatmapWriteX = MutableStateFlow(0)

    private companion object

    fun ensureHeatmapSurface(wPx: Int, hPx: Int, stretch: Boolean) {
        // Sizes that are zero or negative leave the current surface and write column as they are.
        if (wPx <= 0 || hPx <= 0) return
        val old = _heatmapBitmap.value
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
            if (stretch) {
                val dst = android.graphics.Rect(0, 0, newBmp.width, newBmp.height)
                // A null source rectangle scales the whole old image into the new size.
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
        val bmp = _heatmapBitmap.value ?: return
        // Columns whose length differs from the bitmap height are dropped, such as a column sized
        // before a resize.
        if (colors.size != bmp.height) return
        val x = _heatmapWriteX.value
        bmp.setPixels(colors, 0, 1, x, 0, 1, bmp.height)
        // Wraps so the oldest column is overwritten next; at width 300, column 299 is followed by
        // 0.
        _heatmapWriteX.value = (x + 1) % bmp.width
    }

    fun clearHeatmap() {
        _heatmapBitmap.value?.eraseColor(0)
        _heatmapWriteX.value = 0
        // ===== 日志源头降噪 =====
        AppLog.d("TunerVM", "Heatmap cleared", key = "heatmap_clear", minIntervalMs = 2000L)
    }

    fun setFftPrecision(n: Int) { // ===== FFT正式化 =====
        // For example, 100 becomes 512 and 20000 becomes 16384 before toPow2 is applied.
        val clamped = n.coerceIn(512, 16384)
        val pow2 = toPow2(clamped)
        if (pow2 == wantedFftN) return
        wantedFftN = pow2 // 记住想要的 FFT 大小

        // 日志降噪：同一类 key，1s 内只记一次
        AppLog.i("TunerVM", "FFT size -> $pow2", key = "fft_size", minIntervalMs = 1000L)

        // 分析器正在跑就“即时应用”；没跑就不碰底层
        if (analyzerEnabled) {
            // A native failure is only logged, and wantedFftN already holds the new size.
            runCatching { NativeBridge.setFftSize(pow2) }   // ===== 调用 Native =====
                .onFailure { AppLog.w("TunerVM", "setFftSize failed: ${it.message}", key = "fft_setsize_err", minIntervalMs = 3000L, throwable = it) }
        }
    }
}
