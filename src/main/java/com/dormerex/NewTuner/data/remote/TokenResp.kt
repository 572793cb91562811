/*
 * Token reply in which refresh_token, sub and user may be null and the other fields are required.
 */
package com.dormerex.NewTuner.data.remote

data class TokenResp(
    val token_type: String,
    val access_token: String,
    val refresh_token: String? = null,
    val expires_in: Int,
    val sub: String? = null,
    val user: UserResp? = null
)
