/*
 * Pairs a verification_id, as SendCodeResp returns, with a verification code.
 */
package com.dormerex.NewTuner.data.remote

data class VerifyReq(
    val verification_id: String,
    val verification_code: String
)
