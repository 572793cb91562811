/*
 * Clears log files but keeps bundles, so the bundle list is not reloaded and only the message is
 * updated, on the main thread.
 */
package com.dormerex.NewTuner.ui.logs

import androidx.compose.runtime.MutableState
import com.dormerex.NewTuner.logging.LogFilesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 清空日志并切回主线程更新提示。
internal suspend fun clearLogFilesAndNotify(
    repo: LogFilesRepository,
    message: MutableState<String?>
) {
    // 清日志时不删除压缩包。
    repo.clearLogFiles(false)
    withContext(Dispatchers.Main) {
        notifyLogsCleared(message)
    }
}
