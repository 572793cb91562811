package com.dormerex.NewTuner.data.remote.member

/* ---------------- 支付 ---------------- */
data class CreateAlipayOrderReq(val plan: String)
