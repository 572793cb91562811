package com.dormerex.NewTuner.ui.settings

/**
 * The login page's input modes.
 */
internal enum class LoginMode {
    PASSWORD,   // 手机号/邮箱 + 密码
    EMAIL       // 邮箱验证码
}
