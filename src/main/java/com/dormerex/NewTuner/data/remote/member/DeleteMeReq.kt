/*
 * Single-field request that carries the password as a plain String.
 */
package com.dormerex.NewTuner.data.remote.member

data class DeleteMeReq(val password: String)
