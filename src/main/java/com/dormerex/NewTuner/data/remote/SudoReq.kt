/*
 * Sudo request holding a password or verification token; both default to null.
 */
package com.dormerex.NewTuner.data.remote

data class SudoReq(
    val password: String? = null,
    val verification_token: String? = null
)
