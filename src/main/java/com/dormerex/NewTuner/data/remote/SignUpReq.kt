/*
 * Sign-up body in which only verification_token and device_uuid must be given; most other fields
 * default to null.
 */
package com.dormerex.NewTuner.data.remote

data class SignUpReq(
    val phone_number: String? = null,
    val email: String? = null,
    val verification_token: String,
    val password: String? = null,
    val username: String? = null,
    val name: String? = null,
    val device_uuid: String,
    val device_name: String? = null,
    val platform: String? = "android",
    val app_version: String? = null,
    val ip: String? = null
)
