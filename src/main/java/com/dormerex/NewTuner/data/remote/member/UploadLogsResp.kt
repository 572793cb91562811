package com.dormerex.NewTuner.data.remote.member

/** Upload log */
data class UploadLogsResp(
    val code: Int,
    val message: String?,
    val data: UploadLogsData?
)
