/*
 * Reply to a QQ unbind call: ok flag, deleted-row count, optional error code and message.
 */
package com.dormerex.NewTuner.data.remote.member

data class QqUnbindResp(
    val ok: Boolean,
    val app_id: String? = null,
    val provider: String? = null,
    val unbound: Boolean? = null,
    val deleted_rows: Int? = null,
    val code: String? = null,
    val message: String? = null
)
