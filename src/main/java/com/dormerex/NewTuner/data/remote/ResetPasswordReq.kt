/*
 * The reset body has three optional identifiers, while the token and new password are required.
 */
package com.dormerex.NewTuner.data.remote

data class ResetPasswordReq(
    val username: String? = null,
    val email: String? = null,
    val phone_number: String? = null,
    val verification_token: String,
    val new_password: String
)
