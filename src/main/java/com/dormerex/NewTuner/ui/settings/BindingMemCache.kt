/*
 * Keeps the last known WeChat and QQ binding flags and the QQ app id, where null means not yet
 * known; the update methods never clear a value once it is set.
 */
package com.dormerex.NewTuner.ui.settings

/** 微信/QQ 绑定状态的进程内存缓存 */
internal object BindingMemCache {
    @Volatile var wechatBound: Boolean? = null
    @Volatile var qqBound: Boolean? = null
    @Volatile var qqAppId: String? = null

    /** 同步内存缓存，仅在值不为 null 时覆盖 */
    fun updateWechat(bound: Boolean?) {
        if (bound != null) wechatBound = bound
    }

    /** 绑定状态仅在不为 null 时覆盖，appId 仅在非空白时覆盖 */
    fun updateQq(bound: Boolean?, appId: String?) {
        if (bound != null) qqBound = bound
        if (!appId.isNullOrBlank()) qqAppId = appId
    }
}
