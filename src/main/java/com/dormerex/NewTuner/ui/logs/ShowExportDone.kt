/*
 * Sets the fixed export-success text in the shared message state.
 */
package com.dormerex.NewTuner.ui.logs

import androidx.compose.runtime.MutableState

// 导出成功后更新提示。
internal fun showExportDone(message: MutableState<String?>) {
    message.value = "已导出到外部存储。"
}
