package com.dormerex.NewTuner.ui.settings

/**
 * loading starts true, so the first state shows progress before any avatar data.
 */
data class MemberAvatarUiState(
    val loading: Boolean = true,
    val uploading: Boolean = false,
    val avatarLocalPath: String? = null,
    val avatarRemoteUrl: String? = null,
    val error: String? = null,
    val requireRelogin: Boolean = false
)
