/*
 * Applies WeChat authorization results from WechatAuthBus to the member view model, but only while
 * the view model reports an authorization in flight. Success hands the code to the view model;
 * Cancel and Error clear the bus replay, reset both the Compose and view-model in-flight flags,
 * and show a toast.
 */
package com.dormerex.NewTuner.ui.settings

import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dormerex.NewTuner.ui.wechat.WechatAuthBus

class WechatAuthEventHandler(
    private val vm: MemberDetailViewModel,
    private val context: android.content.Context,
    private val wechatAuthInFlight: MutableState<Boolean>
) {
    suspend fun handle(ev: WechatAuthBus.Event) {
        when {
            !vm.isWechatAuthInFlight() -> return
            ev is WechatAuthBus.Event.Success -> {
                // A success that arrives while a WeChat operation is loading, or a code the view
                // model rejects, leaves both in-flight flags set.
                if (vm.ui.value.wechatOpLoading) return
                if (!vm.onWechatBindAuthCode(ev.code)) return
                wechatAuthInFlight.value = false
                vm.setWechatAuthInFlight(false)
            }
            ev is WechatAuthBus.Event.Cancel -> {
                if (!vm.consumeWechatBindAuthCancelOrError()) return
                WechatAuthBus.clearReplay()
                wechatAuthInFlight.value = false
                vm.setWechatAuthInFlight(false)
                Toast.makeText(context, "已取消微信授权", Toast.LENGTH_SHORT).show()
            }
            ev is WechatAuthBus.Event.Error -> {
                if (!vm.consumeWechatBindAuthCancelOrError()) return
                WechatAuthBus.clearReplay()
                wechatAuthInFlight.value = false
                vm.setWechatAuthInFlight(false)
                // Falls back to the numeric error code when errStr is null.
                Toast.makeText(
                    context,
                    "微信授权失败：" + (ev.errStr ?: ev.errCode.toString()),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
