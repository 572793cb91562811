/*
 * Routes WeChat authorization results from WechatAuthBus into LoginViewModel. Each event is first
 * offered to the view model's consume methods. They accept an event only while a launch is in
 * flight, and a Success only for a code not already handled, so a replayed or duplicate event
 * causes no second sign-in and no second toast. Accepted events clear the bus replay before
 * acting.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast

import com.dormerex.NewTuner.ui.wechat.WechatAuthBus

import kotlinx.coroutines.flow.FlowCollector

/**
 * 处理微信授权结果；仅当 ViewModel 认领该事件时才换票或提示，并清除重放。
 */
private class WechatAuthEventCollector(
    private val realVm: LoginViewModel,
    private val context: Context
) : FlowCollector<WechatAuthBus.Event> {
    override suspend fun emit(value: WechatAuthBus.Event) {
        when (value) {
            is WechatAuthBus.Event.Success -> {
                // The accepted call clears the in-flight flag before signInByWechat starts, so a
                // repeated delivery of the same code returns false here.
                if (!realVm.consumeWechatAuthSuccess(value.code)) return
                WechatAuthBus.clearReplay()
                realVm.signInByWechat(value.code)
            }
            is WechatAuthBus.Event.Cancel -> {
                if (realVm.consumeWechatAuthCancelOrError()) {
                    WechatAuthBus.clearReplay()
                    Toast.makeText(context, "已取消微信登录", Toast.LENGTH_SHORT).show()
                }
            }
            is WechatAuthBus.Event.Error -> {
                if (realVm.consumeWechatAuthCancelOrError()) {
                    WechatAuthBus.clearReplay()
                    Toast.makeText(
                        context,
                        "微信登录失败：${value.errStr ?: value.errCode}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
