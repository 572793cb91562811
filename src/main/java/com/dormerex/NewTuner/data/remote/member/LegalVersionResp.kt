/*
 * Pairs a success flag with an integer version, both non-nullable.
 */
package com.dormerex.NewTuner.data.remote.member

data class LegalVersionResp(
    val ok: Boolean,
    val version: Int
)
