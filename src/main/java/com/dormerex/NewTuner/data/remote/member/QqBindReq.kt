/*
 * Carries an access token plus optional openid and unionid, written by Gson under snake_case keys.
 */
package com.dormerex.NewTuner.data.remote.member

import com.google.gson.annotations.SerializedName

data class QqBindReq(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("openid") val openId: String? = null,
    @SerializedName("unionid") val unionId: String? = null
)
