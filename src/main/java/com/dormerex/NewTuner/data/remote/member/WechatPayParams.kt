/*
 * WeChat payment parameters that Gson maps from lowercase JSON keys; package becomes packageValue
 * because package is a Kotlin keyword.
 */
package com.dormerex.NewTuner.data.remote.member

import com.google.gson.annotations.SerializedName

data class WechatPayParams(
    val appid: String,
    @SerializedName("partnerid") val partnerId: String,
    @SerializedName("prepayid") val prepayId: String,
    @SerializedName("package") val packageValue: String,
    @SerializedName("noncestr") val nonceStr: String,
    val timestamp: String,
    val sign: String
)
