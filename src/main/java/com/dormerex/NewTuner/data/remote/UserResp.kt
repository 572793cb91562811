package com.dormerex.NewTuner.data.remote

/** User block some sign-in answers carry next to the tokens. */
data class UserResp(
    val uid: Long? = null,
    val displayName: String? = null,
    val vipLevel: Int? = null,
    val vipEndAt: String? = null
)
