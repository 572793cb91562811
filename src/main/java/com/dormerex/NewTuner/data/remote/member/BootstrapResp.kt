/*
 * Bundles identity, profile and VIP sections in one reply; every section and every nested field is
 * nullable, so callers must handle each being absent.
 */
package com.dormerex.NewTuner.data.remote.member

data class BootstrapResp(
    val ok: Boolean,
    val identity: Identity?,
    val profile: Profile?,
    val vip: Vip?
) {
    data class Identity(val uid: String?, val provider: String?)
    data class Profile(
        val username: String?,
        val nickname: String?,
        val email: String?,
        val phone: String?,
        val avatar_url: String?
    )
    data class Vip(val level: Int?, val end_at: String?)
}
