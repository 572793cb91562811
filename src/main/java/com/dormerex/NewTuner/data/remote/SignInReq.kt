/*
 * Sign-in body with a required username; verification_token and password both default to null.
 */
package com.dormerex.NewTuner.data.remote

data class SignInReq(
    val username: String,
    val verification_token: String? = null,
    val password: String? = null
)
