/*
 * Carries a WeChat code; client_platform defaults to "android" when the caller omits it.
 */
package com.dormerex.NewTuner.data.remote.member

data class WechatBindReq(
    val code: String,
    val client_platform: String = "android"
)
