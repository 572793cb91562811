package com.dormerex.NewTuner.ui.settings

/**
 * Private to this file, so no other file can refer to these modes.
 */
private enum class LoginMode {
    PASSWORD,   // 手机号/邮箱 + 密码
    EMAIL       // 邮箱验证码
}
