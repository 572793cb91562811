/*
 * Applies each collected Preferences snapshot to Compose UI state: a scale string other than "LOG"
 * (any case) becomes Line, a stored FFT size missing from fftOptions is ignored, and a missing
 * floor value defaults to -90. prefsLoadedState turns true on the first emission and is never
 * reset here.
 */
package com.dormerex.NewTuner.ui.components

import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * DataStore 读取协程：
 * - 读取保存的：显示模式 / FFT_N / 底噪阈值
 * - 将 floor dB 下发到 JNI
 * - 首次读取后标记 prefsLoaded
 */
internal class SpectrogramHeatmapPrefsCollector(
    private val scope: CoroutineScope,
    private val scaleState: MutableState<SpectrumScale>,
    private val fftOptions: List<Int>,
    private val fftNState: MutableState<Int>,
    private val floorDbUiState: MutableState<Float>,
    private val prefsLoadedState: MutableState<Boolean>
) : FlowCollector<Preferences> {

    override suspend fun emit(p: Preferences) {
        // 1) 显示模式
        p[PrefKeys.HEATMAP_SCALE_MODE]?.let { v ->
            scaleState.value = if (v.equals("LOG", true)) SpectrumScale.Log else SpectrumScale.Line
        }

        // 2) FFT N
        p[PrefKeys.HEATMAP_FFT_N]?.let { v ->
            if (fftOptions.contains(v)) fftNState.value = v
            // 不合法就保持当前 UI 值
        }

        // 3) floor dB：本地记忆（默认 -90）
        val v = p[PrefKeys.HEATMAP_FLOOR_DB_LAST] ?: -90f
        // Only a changed floor value reaches native code, so repeated snapshots skip the JNI call;
        // e.g. UI at -90 with no stored key sends nothing.
        if (floorDbUiState.value != v) {
            floorDbUiState.value = v
            // runCatching swallows any native failure, so the UI value stays updated even if the
            // native call throws.
            runCatching { NativeBridge.setSpectrumFloorDb(v) }
        }

        // 首次加载完成
        if (!prefsLoadedState.value) prefsLoadedState.value = true
    }
}
