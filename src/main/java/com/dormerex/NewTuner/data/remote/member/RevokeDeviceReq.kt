package com.dormerex.NewTuner.data.remote.member

/** 解绑设备 */
data class RevokeDeviceReq(
    val device_uuid: String
)
