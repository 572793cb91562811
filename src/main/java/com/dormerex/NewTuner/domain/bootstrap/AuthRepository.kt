/*
 * Fetches the user summary with a bearer token and the device id and maps it to a Profile. Any
 * failure, including an unbound ApiClient context, comes back as a failed Result.
 */
package com.dormerex.NewTuner.domain.bootstrap

import android.content.Context
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.remote.CloudBaseService

/** Member profile reads; without a context it uses the one bound to ApiClient. */
class AuthRepository(private val context: Context? = null) {

    data class Profile(
        val id: String?,
        val name: String?,
        val gender: String?,
        val birth: String?,
        val avatarUrl: String?,
        val haveAvatar: Boolean,
        val vipStr: String?,
        val vip: Int?,
        val vipEnd: String?
    )

    suspend fun fetchProfile(token: String): Result<Profile> = runCatching {
        val s = CloudBaseService.member.getUserSummary("Bearer $token", DeviceId.get(context ?: ApiClient.context))
        /**
         * The name prefers nickname over username; vipStr is "LV" plus the level, so level 2 gives
         * "LV2"; gender and birth are always null.
         */
        Profile(s.uid, s.nickname ?: s.username, null, null, s.avatar_url, !s.avatar_url.isNullOrBlank(),
            s.vip_level?.let { "LV$it" }, s.vip_level, s.vip_end_at)
    }
}
