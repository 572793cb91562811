/*
 * Generic reply carrying a success flag and an optional message.
 */
package com.dormerex.NewTuner.data.remote.member

data class BasicResp(
    val ok: Boolean,
    val message: String? = null
)
