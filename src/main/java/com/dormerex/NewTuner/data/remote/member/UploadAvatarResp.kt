/*
 * Gson maps the avatar_url JSON key onto avatarUrl; code and message are optional.
 */
package com.dormerex.NewTuner.data.remote.member

import com.google.gson.annotations.SerializedName

data class UploadAvatarResp(
    val ok: Boolean,
    @SerializedName("avatar_url") val avatarUrl: String?,
    val code: String? = null,
    val message: String? = null
)
