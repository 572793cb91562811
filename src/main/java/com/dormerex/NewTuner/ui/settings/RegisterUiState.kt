package com.dormerex.NewTuner.ui.settings

import com.dormerex.NewTuner.data.remote.TokenResp

/**
 * 注册页 UI 状态。
 *
 * 字段语义：
 * - loading：注册主流程在跑;
 * - sendCountdown：发送验证码后的倒计时秒数，0 表示空闲；
 * - verificationId：发送验证码后得到的验证标识；
 * - token：注册成功后得到的凭证；
 * - usernameChecking / emailChecking：对应预校验正在进行；
 * - usernameOk / emailOk：预校验结果，null 表示尚无结果。
 */
data class RegisterUiState(
    val loading: Boolean = false,
    val sendCountdown: Int = 0,
    val verificationId: String? = null,
    val isUser: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
    val token: TokenResp? = null,
    val usernameChecking: Boolean = false,
    val emailChecking: Boolean = false,
    val usernameOk: Boolean? = null,
    val emailOk: Boolean? = null,
)
