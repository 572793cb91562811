/*
 * Turns WeChat bind events into user feedback: success shows a toast and refreshes the view
 * model's bind status, while failure only shows the event's message.
 */
package com.dormerex.NewTuner.ui.settings

import android.widget.Toast

class SocialBindEventHandler(
    private val context: android.content.Context,
    private val vm: MemberDetailViewModel
) {
    suspend fun handle(ev: SocialBindEvent) {
        when (ev) {
            SocialBindEvent.WechatBindOk -> {
                Toast.makeText(context, "微信已绑定", Toast.LENGTH_SHORT).show()
                vm.refreshWechatBindStatus(true)
            }
            is SocialBindEvent.WechatBindFail -> {
                Toast.makeText(context, ev.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
