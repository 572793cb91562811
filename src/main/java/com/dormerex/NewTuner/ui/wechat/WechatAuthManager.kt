/*
 * Sends WeChat OAuth requests and routes returned Intents through one lazily created IWXAPI. That
 * instance is built from the application context and registered with the AppID on first use.
 * startAuth and handleIntent both obtain it through getApi, and reset drops it so the next call
 * rebuilds it.
 */
package com.dormerex.NewTuner.ui.wechat

import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

// 微信授权管理器：发起 OAuth 授权请求并解析回传 Intent
object WechatAuthManager {
    // 微信开放平台 AppID
    private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

    @Volatile
    private var api: IWXAPI? = null

    /**
     * Double-checked locking: the volatile read skips the lock once an instance exists, and the
     * second check inside the lock stops two threads from both creating and registering one.
     */
    private fun getApi(ctx: Context): IWXAPI {
        api?.let { return it }
        synchronized(this) {
            api?.let { return it }
            val created = WXAPIFactory.createWXAPI(ctx.applicationContext, WECHAT_APP_ID, true)
            created.registerApp(WECHAT_APP_ID)
            api = created
            return created
        }
    }

    // 发起授权请求，返回是否发送成功；返回 false 表示未安装微信或请求发送失败
    fun startAuth(ctx: Context): Boolean {
        val instance = getApi(ctx)
        if (!instance.isWXAppInstalled) return false
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // The timestamp suffix gives each request a distinct state value.
            state = "NT_WX_BIND_${System.currentTimeMillis()}"
        }
        return instance.sendReq(req)
    }

    // 把回传 Intent 交给 IWXAPI 解析
    fun handleIntent(ctx: Context, intent: Intent, handler: IWXAPIEventHandler): Boolean {
        return getApi(ctx).handleIntent(intent, handler)
    }

    // 重置缓存的 IWXAPI 实例
    fun reset() {
        api = null
    }
}
