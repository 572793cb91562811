package com.dormerex.NewTuner.ui.logs

import com.dormerex.NewTuner.data.remote.UserBackendService
import com.dormerex.NewTuner.logging.AppLog
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody

/** 上传成功返回 true，失败返回 false */
private suspend fun uploadLogZipToCloudbase(file: File): Boolean {
    try {
        val mediaType = "application/zip".toMediaType()
        val body = file.asRequestBody(mediaType)
        // 用当前文件名
        val resp = UserBackendService.api.uploadLogs(file.name, body)
        if (resp.isSuccessful) {
            val r = resp.body()
            // A 2xx response still fails unless the body's code is 0; a null body also counts as
            // failure.
            val ok = r?.code == 0
            if (!ok) AppLog.error("LogCenter") { "uploadLogZipToCloudbase business error: code=${r?.code} msg=${r?.message}" }
            else AppLog.info("LogCenter") { "uploadLogZipToCloudbase success: id=${r?.data?.fileId}, path=${r?.data?.cloudPath}" }
            return ok
        } else {
            AppLog.error("LogCenter") { "uploadLogZipToCloudbase HTTP ${resp.code()} - ${resp.message()}" }
            return false
        }
    } catch (t: Throwable) {
        // Any thrown error is logged and returned as false, so callers only see the Boolean.
        AppLog.error("LogCenter") { "uploadLogZipToCloudbase failed: ${t.message}" }
        return false
    }
}
