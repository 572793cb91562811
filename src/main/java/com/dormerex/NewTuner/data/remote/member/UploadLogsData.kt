/*
 * Payload nested in UploadLogsResp.data: a file id and cloud path, both nullable.
 */
package com.dormerex.NewTuner.data.remote.member

data class UploadLogsData(
    val fileId: String?,
    val cloudPath: String?
)
