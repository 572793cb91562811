/*
 * The code request body takes an optional phone or email, and target defaults to ANY.
 */
package com.dormerex.NewTuner.data.remote

data class SendCodeReq(
    val phone_number: String? = null,
    val email: String? = null,
    val target: String = "ANY"
)
