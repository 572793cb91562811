/*
 * Sync reply: an ok flag, with uid and message defaulting to null.
 */
package com.dormerex.NewTuner.data.remote.member

data class SyncUserResp(
    val ok: Boolean,
    val uid: String? = null,
    val message: String? = null
)
