/*
 * Takes WeChat Pay's callback intent and lets a freshly created SDK handle route it back to onReq
 * or onResp. Pay results are posted to WeChatPayResultBus before the activity closes.
 */
package com.dormerex.NewTuner.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dormerex.NewTuner.pay.wechat.WeChatPayResultBus
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** 微信支付回调页（微信要求的固定类名）：把支付结果转发到 [WeChatPayResultBus] 后关闭。 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /**
     * Both onCreate and onNewIntent come here. A null intent, or one the SDK does not accept,
     * finishes the activity immediately.
     */
    private fun handle(i: Intent?) {
        // The app id is only used for the SDK's own checks of the callback intent.
        if (i == null || !WXAPIFactory.createWXAPI(this, null).handleIntent(i, this)) finish()
    }

    override fun onReq(req: BaseReq?) = finish()

    override fun onResp(resp: BaseResp?) {
        // A null response or one of any other type is dropped without a post, and the activity
        // finishes either way.
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) WeChatPayResultBus.post(WeChatPayResultBus.Result(resp.errCode, resp.errStr))
        finish()
    }
}
