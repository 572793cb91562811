package com.dormerex.NewTuner.ui.settings

/**
 * Unified state for member page UI rendering.
 */
data class MemberUiState(
    // Loading
    val loading: Boolean = true,

    // Member info
    val displayName: String = "-",
    val memberType: String = "-",
    val expireDateText: String = "-",
    val phone: String = "-",
    val email: String = "-",
    val usernameId: String = "-",
    val nickname: String = "-",
    val subId: String = "-",

    val error: String? = null,

    val requireRelogin: Boolean = false,

    // WeChat bind UI state
    val wechatBound: Boolean? = null,
    val wechatStatusLoading: Boolean = false,
    val wechatOpLoading: Boolean = false,
    val wechatLastError: String? = null,

    // QQ bind UI state
    val qqBound: Boolean? = null,
    val qqStatusLoading: Boolean = false,
    val qqOpLoading: Boolean = false,
    val qqLastError: String? = null,
    val qqAppId: String? = null
)
