package com.dormerex.NewTuner.ui.settings

/** 设备登录错误分类。 */
enum class DeviceLoginErrorKind { NONE, OFFLINE, NEED_LOGIN, OTHER }
