/*
 * Request body for editUserBasic; SerializedName fixes the JSON names, and each field is nullable
 * with a null default so a caller can fill in only some of them.
 */
package com.dormerex.NewTuner.data.remote

import com.google.gson.annotations.SerializedName

data class EditUserBasicReq(
    @SerializedName("user_id")    val userId: String? = null,
    @SerializedName("nickname")   val nickname: String? = null,
    @SerializedName("username")   val username: String? = null,
    @SerializedName("phone")      val phone: String? = null,
    @SerializedName("description")val description: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("gender")     val gender: String? = null,
    @SerializedName("email")      val email: String? = null,
    // 不包含 password / roles / app_metadata
)
