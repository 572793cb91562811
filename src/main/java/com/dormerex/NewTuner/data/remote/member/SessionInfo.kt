package com.dormerex.NewTuner.data.remote.member

/** 会话信息 */
data class SessionInfo(
    val session_id: String,
    val entry: String? = null,
    val created_at: String? = null,
    val last_seen_at: String? = null
)
