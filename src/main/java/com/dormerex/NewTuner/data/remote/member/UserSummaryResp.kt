/*
 * User account summary; every field but ok is nullable, and vip_end_at stays an unparsed string.
 */
package com.dormerex.NewTuner.data.remote.member

data class UserSummaryResp(
    val ok: Boolean,
    val uid: String?,
    val phone: String?,
    val email: String?,
    val username: String?,
    val nickname: String?,
    val avatar_url: String?,
    val vip_level: Int?,
    val vip_end_at: String?
)
