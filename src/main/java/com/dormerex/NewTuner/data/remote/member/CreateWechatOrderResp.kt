/*
 * Result of creating a WeChat Pay order, with the payment parameters nested in a WechatPayParams
 * object.
 */
package com.dormerex.NewTuner.data.remote.member

import com.google.gson.annotations.SerializedName

/**
 * All fields default to null.
 */
data class CreateWechatOrderResp(
    val ok: Boolean? = null,
    @SerializedName("order_no") val orderNo: String? = null,
    val plan: String? = null,
    @SerializedName("amount_cny") val amountCny: String? = null,
    val wechat: WechatPayParams? = null,
    val message: String? = null
)
