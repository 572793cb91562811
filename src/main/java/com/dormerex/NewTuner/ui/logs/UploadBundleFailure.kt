/*
 * On a thrown upload error, clears both upload states and sets a failure message containing the
 * throwable's message.
 */
package com.dormerex.NewTuner.ui.logs

import androidx.compose.runtime.MutableState

internal suspend fun uploadBundleFailure(t: Throwable, isUploading: MutableState<Boolean>, uploadingBundleName: MutableState<String?>, message: MutableState<String?>) {
    isUploading.value = false
    uploadingBundleName.value = null
    message.value = "上传失败：${t.message}"
}
