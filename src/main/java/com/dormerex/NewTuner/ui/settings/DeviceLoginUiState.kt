package com.dormerex.NewTuner.ui.settings

import com.dormerex.NewTuner.data.remote.member.DeviceWithSessions

/**
 * 设备登录记录页 UI 状态。
 *
 *  - [loading]            拉取进行中
 *  - [currentDeviceUuid]  本机设备标识
 *  - [devices]            设备列表
 *  - [error]              错误文本，非空时表示出错
 *  - [errorKind]          错误分类
 */
data class DeviceLoginUiState(
    val loading: Boolean = true,
    val currentDeviceUuid: String? = null,
    val devices: List<DeviceWithSessions> = emptyList(),
    val error: String? = null,
    val errorKind: DeviceLoginErrorKind = DeviceLoginErrorKind.NONE,
)
