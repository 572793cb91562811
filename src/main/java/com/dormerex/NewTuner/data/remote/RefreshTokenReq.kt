/*
 * The body for a refresh-token grant, where callers supply only the token.
 */
package com.dormerex.NewTuner.data.remote

data class RefreshTokenReq(
    val grant_type: String = "refresh_token",
    val refresh_token: String
)
