/*
 * Receives WeChat's callback intent and passes it to WechatAuthManager.handleIntent, with this
 * activity as the event handler. A login response is turned into one WechatAuthBus event, and then
 * the activity closes. An intent that handleIntent does not accept closes the activity at once,
 * and both onReq and onResp also finish it.
 */
package com.dormerex.NewTuner.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dormerex.NewTuner.ui.wechat.WechatAuthBus
import com.dormerex.NewTuner.ui.wechat.WechatAuthManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat calls back here (the SDK requires `<package>.wxapi.WXEntryActivity`) after
 * WechatAuthManager.startAuth; the auth result goes onto WechatAuthBus.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!WechatAuthManager.handleIntent(this, intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest callback rather than the one the
        // activity was started with.
        setIntent(intent)
        if (!WechatAuthManager.handleIntent(this, intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) = finish()

    override fun onResp(resp: BaseResp?) {
        if (resp is SendAuth.Resp) {
            WechatAuthBus.emit(
                when (resp.errCode) {
                    // A null code becomes an empty string, so Success always carries a non-null
                    // value.
                    BaseResp.ErrCode.ERR_OK -> WechatAuthBus.Event.Success(resp.code.orEmpty())
                    BaseResp.ErrCode.ERR_USER_CANCEL -> WechatAuthBus.Event.Cancel
                    else -> WechatAuthBus.Event.Error(resp.errCode, resp.errStr)
                }
            )
        }
        // Reached for every response. Responses that are not SendAuth.Resp emit nothing and only
        // close the activity.
        finish()
    }
}
