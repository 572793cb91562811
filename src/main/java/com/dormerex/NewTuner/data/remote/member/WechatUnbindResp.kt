/*
 * Reply to a WeChat unbind call; every field except ok is nullable.
 */
package com.dormerex.NewTuner.data.remote.member

data class WechatUnbindResp(
    val ok: Boolean,
    val unbound: Boolean? = null,
    val code: String? = null,
    val message: String? = null
)
