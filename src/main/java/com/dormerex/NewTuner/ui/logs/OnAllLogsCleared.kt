/*
 * Sets the all-cleared message and starts a bundle reload through refreshBundles;
 * clearAllLogFilesAndRefresh calls it on the main thread.
 */
package com.dormerex.NewTuner.ui.logs

import androidx.compose.runtime.MutableState
import com.dormerex.NewTuner.logging.LogBundle
import com.dormerex.NewTuner.logging.LogFilesRepository
import kotlinx.coroutines.CoroutineScope

// 清空后更新提示并刷新列表。
internal fun onAllLogsCleared(
    message: MutableState<String?>,
    scope: CoroutineScope,
    repo: LogFilesRepository,
    bundles: MutableState<List<LogBundle>>
) {
    message.value = "已清空所有日志及压缩包。"
    refreshBundles(scope, repo, bundles)
}
