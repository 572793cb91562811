/*
 * Bind reply whose property names equal the JSON keys, so Gson maps them without annotations.
 */
package com.dormerex.NewTuner.data.remote.member

data class QqBindResp(
    val ok: Boolean,
    val uid: String? = null,
    val custom_user_id: String? = null,
    val provider: String? = null,
    val openid: String? = null,
    val unionid: String? = null,
    val ticket: String? = null,
    val code: String? = null,
    val message: String? = null
)
