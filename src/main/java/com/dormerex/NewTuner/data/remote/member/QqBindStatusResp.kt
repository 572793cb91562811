/*
 * Binding status reply: a bound flag, provider identifiers, and link and update times kept as
 * strings.
 */
package com.dormerex.NewTuner.data.remote.member

/**
 * A missing bound key leaves null, not false.
 */
data class QqBindStatusResp(
    val ok: Boolean,
    val app_id: String? = null,
    val provider: String? = null,
    val bound: Boolean? = null,
    val provider_tenant: String? = null,
    val provider_appid: String? = null,
    val openid: String? = null,
    val unionid: String? = null,
    val linked_at: String? = null,
    val updated_at: String? = null,
    val code: String? = null,
    val message: String? = null
)
