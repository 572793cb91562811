/*
 * Request body for syncing the user on a device; only device_uuid and access_token are required.
 */
package com.dormerex.NewTuner.data.remote.member

data class SyncUserReq(
    val device_uuid: String,
    val device_name: String? = null,
    val platform: String? = null,
    val app_version: String? = null,
    val ip: String? = null,
    val access_token: String,
    val refresh_token: String? = null
)
