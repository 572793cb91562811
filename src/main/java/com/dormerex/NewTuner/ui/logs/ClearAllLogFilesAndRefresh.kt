/*
 * Deletes all log files, bundles included, then on the main thread sets the message and reloads
 * the bundle list.
 */
package com.dormerex.NewTuner.ui.logs

import androidx.compose.runtime.MutableState
import com.dormerex.NewTuner.logging.LogBundle
import com.dormerex.NewTuner.logging.LogFilesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 清空日志和压缩包，并切回主线程刷新列表。
internal suspend fun clearAllLogFilesAndRefresh(
    repo: LogFilesRepository,
    message: MutableState<String?>,
    scope: CoroutineScope,
    bundles: MutableState<List<LogBundle>>
) {
    // 清全部时删除压缩包。
    repo.clearLogFiles(true)
    // The UI step runs only after clearLogFiles returns, on Main, where the Compose state writes
    // happen.
    withContext(Dispatchers.Main) {
        onAllLogsCleared(message, scope, repo, bundles)
    }
}
