/*
 * Describes one device and its sessions; only device_uuid is required, and every other field may
 * be null.
 */
package com.dormerex.NewTuner.data.remote.member

data class DeviceWithSessions(
    val device_uuid: String,
    val device_name: String? = null,
    val platform: String? = null,
    val app_version: String? = null,
    val ip: String? = null,
    val created_at: String? = null,
    val last_seen_at: String? = null,
    val sessions: List<SessionInfo>? = null
)
