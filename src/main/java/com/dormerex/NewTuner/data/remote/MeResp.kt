/*
 * Holds the profile data for the current account as Gson parses it. Every field is nullable with a
 * null default, so a missing key leaves null instead of failing the parse.
 */
package com.dormerex.NewTuner.data.remote

import com.google.gson.annotations.SerializedName

data class MeResp(
    val sub: String? = null,
    val user_id: String? = null,
    val uid: String? = null,
    val user: MeUser? = null,
    val name: String? = null,
    val nickName: String? = null,
    val picture: String? = null,
    val avatarUrl: String? = null,
    val provider_type: String? = null,
    val loginType: String? = null,
    val providers: List<MeProvider>? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("phone_number") val phone_number: String? = null,
    @SerializedName("preferred_username") val preferred_username: String? = null
) {
    /**
     * The nested user object's uid, name and avatarUrl can overlap the top-level fields of the
     * same names.
     */
    data class MeUser(
        val uid: String? = null,
        val name: String? = null,
        val avatarUrl: String? = null,
        val provider: String? = null
    )
    data class MeProvider(
        val name: String? = null,
        val type: String? = null,
        val provider: String? = null
    )
}
