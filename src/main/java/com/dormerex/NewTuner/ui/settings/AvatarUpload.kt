/*
 * Uploads the chosen file through the view model, treating a null result as success and any other
 * value as the message to show.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * 将本地文件上传为头像；成功后关闭对话框并清空已选图片，失败时提示错误信息
 */
internal suspend fun uploadAvatar(
    avatarVm: MemberAvatarViewModel,
    file: File,
    context: Context,
    uploadSucceeded: MutableState<Boolean>,
    showDialog: MutableState<Boolean>,
    selectedUri: MutableState<Uri?>
) {
    val result = avatarVm.uploadAvatarFromLocal(file)
    // On success the dialog closes and the selection is cleared; on failure both are left
    // unchanged.
    if (result == null) {
        uploadSucceeded.value = true
        Toast.makeText(context, "头像已更新", Toast.LENGTH_SHORT).show()
        showDialog.value = false
        selectedUri.value = null
    } else {
        Toast.makeText(context, result, Toast.LENGTH_SHORT).show()
    }
}
