/*
 * Wraps a success flag and one order, which may be null.
 */
package com.dormerex.NewTuner.data.remote.member

data class PayOrderDetailResp(
    val ok: Boolean,
    val order: PayOrder?
)
