/*
 * Events emitted for device login; ForceReLogin carries a reason string.
 */
package com.dormerex.NewTuner.ui.settings

/** 设备登录事件。 */
sealed class DeviceLoginEvent {
    data class ForceReLogin(val reason: String) : DeviceLoginEvent()
}
