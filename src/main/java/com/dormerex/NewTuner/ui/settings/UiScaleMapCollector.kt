/*
 * Turns each preference snapshot into a UI scale label for the next collector.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class UiScaleMapCollector(
    private val downstream: FlowCollector<String>,
    private val scope: CoroutineScope,
    private val model: SettingsViewModel,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // 读取失败时按未设置处理
        val scale = runCatching { value[PrefKeys.UI_SCALE_OVERRIDE] }.getOrNull()
        // A missing override and a failed read both give the label 默认; otherwise the stored value
        // goes through formatScale1.
        val s = scale?.let { model.formatScale1(it) } ?: "默认"
        downstream.emit(s)
    }
}
