/*
 * Clears the exporting flag and shows a failure text ending in the throwable's message.
 */
package com.dormerex.NewTuner.ui.logs

import androidx.compose.runtime.MutableState

internal fun notifyExportFailed(
    t: Throwable,
    isExporting: MutableState<Boolean>,
    message: MutableState<String?>
) {
    isExporting.value = false
    message.value = "打包失败：" + t.message
}
