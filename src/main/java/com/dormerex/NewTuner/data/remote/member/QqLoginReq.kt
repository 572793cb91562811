/*
 * Request body for QQ login; SerializedName maps the camelCase token and id properties to
 * snake_case JSON keys.
 */
package com.dormerex.NewTuner.data.remote.member

import com.google.gson.annotations.SerializedName

data class QqLoginReq(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("openid") val openId: String? = null,
    @SerializedName("unionid") val unionId: String? = null,
    val device_name: String? = null,
    val platform: String? = null,
    val app_version: String? = null,
    val ip: String? = null
)
