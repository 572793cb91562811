/*
 * Called on the main dispatcher after a successful export. It clears the exporting flag, shows a
 * message with the bundle's file name, and then reloads the bundle list.
 */
package com.dormerex.NewTuner.ui.logs

import androidx.compose.runtime.MutableState
import com.dormerex.NewTuner.logging.LogBundle
import com.dormerex.NewTuner.logging.LogFilesRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal fun notifyExportDone(
    file: File,
    isExporting: MutableState<Boolean>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    repo: LogFilesRepository,
    bundles: MutableState<List<LogBundle>>
) {
    isExporting.value = false
    message.value = "已生成压缩包：" + file.name
    refreshBundles(scope, repo, bundles)
}
