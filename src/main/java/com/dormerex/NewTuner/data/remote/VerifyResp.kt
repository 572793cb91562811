/*
 * Holds a verification token and its expires_in lifetime from a verify call.
 */
package com.dormerex.NewTuner.data.remote

data class VerifyResp(
    val verification_token: String,
    val expires_in: Int
)
