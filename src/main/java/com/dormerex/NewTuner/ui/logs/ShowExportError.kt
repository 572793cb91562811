/*
 * Appends the throwable's message to a fixed prefix; a null message prints as "null".
 */
package com.dormerex.NewTuner.ui.logs

import androidx.compose.runtime.MutableState

// 导出失败时更新提示。
internal fun showExportError(t: Throwable, message: MutableState<String?>) {
    message.value = "导出失败：${t.message}"
}
