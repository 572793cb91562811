/*
 * Gson maps provider_appid and has_unionid onto camel-case fields, both nullable and defaulting to
 * null.
 */
package com.dormerex.NewTuner.data.remote.member

import com.google.gson.annotations.SerializedName

data class WechatBindMeta(
    @SerializedName("provider_appid") val providerAppId: String? = null,
    @SerializedName("has_unionid") val hasUnionId: Boolean? = null
)
