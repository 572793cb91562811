package com.dormerex.NewTuner.data.remote.member

/**
 * 移动端微信登录请求。
 */
data class WechatLoginReq(
    val code: String,
    val device_name: String? = null,
    val platform: String? = "android",
    val app_version: String? = null,
    val ip: String? = null
)
