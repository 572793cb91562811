/*
 * Stores each collected window layout in the given state, so readers of that state see the latest
 * layout.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState
import androidx.window.layout.WindowLayoutInfo

/**
 * 收集窗口布局信息并写入状态。
 */
class SettingsWindowInfoCollector(
    private val windowInfo: MutableState<WindowLayoutInfo>
) : suspend (WindowLayoutInfo) -> Unit {

    override suspend fun invoke(value: WindowLayoutInfo) {
        windowInfo.value = value
    }
}
