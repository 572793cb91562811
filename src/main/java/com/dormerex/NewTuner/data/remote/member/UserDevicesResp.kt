/*
 * Reports a user's devices along with the current device uuid; every field except ok defaults to
 * null.
 */
package com.dormerex.NewTuner.data.remote.member

data class UserDevicesResp(
    val ok: Boolean,
    val app_id: String? = null,
    val uid: String? = null,
    val current_device_uuid: String? = null,
    val devices: List<DeviceWithSessions>? = null,
    val message: String? = null
)
