/*
 * Carries a verification id and expiry; is_user defaults to null when the reply omits it.
 */
package com.dormerex.NewTuner.data.remote

data class SendCodeResp(
    val verification_id: String,
    val is_user: Boolean? = null,
    val expires_in: Int
)
