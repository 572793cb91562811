/*
 * Reply with an ok flag and the user's refreshed profile, where every profile field is nullable.
 */
package com.dormerex.NewTuner.data.remote.member

data class RefreshUserResp(
    val ok: Boolean,
    val uid: String?,
    val username: String?,
    val nickname: String?,
    val email: String?,
    val phone: String?,
    val avatar_url: String?,
    val provider: String?
)
