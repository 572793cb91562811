/*
 * Copies a bundle file into the stream opened for the uri, then reports success or the error on
 * the main thread.
 */
package com.dormerex.NewTuner.ui.logs

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dormerex.NewTuner.logging.LogBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 通过 ContentResolver 输出流导出压缩包，再切回主线程更新提示。
internal suspend fun exportBundle(
    context: Context,
    uri: Uri,
    bundle: LogBundle,
    message: MutableState<String?>
) {
    try {
        // use closes both streams, even when copyTo throws.
        context.contentResolver.openOutputStream(uri)?.use { output ->
            bundle.file.inputStream().use { input ->
                input.copyTo(output)
            }
        }
        withContext(Dispatchers.Main) {
            showExportDone(message)
        }
    } catch (t: Throwable) {
        // Errors from opening or copying become the message instead of propagating.
        withContext(Dispatchers.Main) {
            showExportError(t, message)
        }
    }
}
