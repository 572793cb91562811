/*
 * Copies an avatar file into the system gallery on the IO dispatcher, then shows a short toast
 * reporting success or failure.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Context.saveAvatarWithToastFromMenuAlt(avatarFile: File) {
    // The gallery write runs on IO, and the toast waits for its Boolean result after resuming on
    // the caller's dispatcher.
    val saved = withContext(Dispatchers.IO) {
        saveAvatarToGallery(this@saveAvatarWithToastFromMenuAlt, avatarFile)
    }
    Toast.makeText(
        this,
        if (saved) "已保存到系统相册" else "保存失败，请稍后重试",
        Toast.LENGTH_SHORT,
    ).show()
}
