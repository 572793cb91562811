/*
 * Ends an upload that returned a result: clears both upload states and sets a success or
 * retry-later failure message.
 */
package com.dormerex.NewTuner.ui.logs

import androidx.compose.runtime.MutableState

internal suspend fun uploadBundleSuccess(success: Boolean, isUploading: MutableState<Boolean>, uploadingBundleName: MutableState<String?>, message: MutableState<String?>) {
    isUploading.value = false
    uploadingBundleName.value = null
    message.value = if (success) "上传成功。" else "上传失败，请稍后重试。"
}
