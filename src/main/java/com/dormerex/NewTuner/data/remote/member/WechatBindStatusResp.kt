/*
 * Bind-status reply in which ok and bound are both non-nullable Booleans.
 */
package com.dormerex.NewTuner.data.remote.member

data class WechatBindStatusResp(
    val ok: Boolean,
    val bound: Boolean,
    val wechat: WechatBindMeta? = null,
    val code: String? = null,
    val message: String? = null
)
