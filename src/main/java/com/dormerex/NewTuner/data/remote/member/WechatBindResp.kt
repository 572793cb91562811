/*
 * Reply to a WeChat bind call, parsed by Gson; every field except ok is nullable.
 */
package com.dormerex.NewTuner.data.remote.member

import com.google.gson.annotations.SerializedName

data class WechatBindResp(
    val ok: Boolean,
    val uid: String? = null,
    val wechat: WechatBindMeta? = null,
    @SerializedName("customUserIdBound") val customUserIdBound: Boolean? = null,
    val code: String? = null,
    val message: String? = null
)
