/*
 * Sets the shared status message to a fixed logs-cleared notice.
 */
package com.dormerex.NewTuner.ui.logs

import androidx.compose.runtime.MutableState

internal fun notifyLogsCleared(message: MutableState<String?>) {
    message.value = "已清空原始日志文件。"
}
