/*
 * Wraps one sudo_token string, the same kind of value UpdatePasswordReq takes.
 */
package com.dormerex.NewTuner.data.remote

data class SudoResp(
    val sudo_token: String
)
