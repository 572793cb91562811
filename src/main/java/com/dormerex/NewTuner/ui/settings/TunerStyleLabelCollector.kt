/*
 * Maps the stored tuner middle-style preference to a display label and emits it, casting each
 * incoming value to Preferences.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys

/**
 * 将调音器样式设置映射为显示用的样式名称。
 */
class TunerStyleLabelCollector<T>(private val thisUnsafeFlow: kotlinx.coroutines.flow.FlowCollector<String>) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // A missing value defaults to "Top", and lowercasing lets "Center" match; any value other
        // than center or 中部 yields the top-style label.
        val mid = (prefs[PrefKeys.TUNER_MID_STYLE] ?: "Top").lowercase()
        val label = when (mid) {
            "center", "中部" -> "中部样式"
            else -> "顶部样式"
        }
        thisUnsafeFlow.emit(label)
    }
}
