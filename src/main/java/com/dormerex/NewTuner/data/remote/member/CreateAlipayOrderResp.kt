/*
 * Result of creating an Alipay order; SerializedName maps the snake_case JSON keys onto camelCase
 * properties.
 */
package com.dormerex.NewTuner.data.remote.member

import com.google.gson.annotations.SerializedName

/**
 * Every field except ok is nullable, and the amount stays a String.
 */
data class CreateAlipayOrderResp(
    val ok: Boolean,
    @SerializedName("order_no") val orderNo: String?,
    @SerializedName("pay_str") val payStr: String?,      // 服务端返回的 orderStr
    @SerializedName("amount_cny") val amountCny: String?,
    val plan: String?,
    val message: String?
)
