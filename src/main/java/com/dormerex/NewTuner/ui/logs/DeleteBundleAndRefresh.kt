/*
 * Sets a message naming the deleted bundle's file and reloads the bundle list; it deletes nothing
 * itself.
 */
package com.dormerex.NewTuner.ui.logs

import androidx.compose.runtime.MutableState
import com.dormerex.NewTuner.logging.LogBundle
import com.dormerex.NewTuner.logging.LogFilesRepository
import kotlinx.coroutines.CoroutineScope

// 删除完成后更新提示并刷新列表。
internal fun deleteBundleAndRefresh(
    bundle: LogBundle,
    message: MutableState<String?>,
    scope: CoroutineScope,
    repo: LogFilesRepository,
    bundles: MutableState<List<LogBundle>>
) {
    // For example, a bundle file named a.zip gives "已删除：a.zip".
    message.value = "已删除：${bundle.file.name}"
    refreshBundles(scope, repo, bundles)
}
