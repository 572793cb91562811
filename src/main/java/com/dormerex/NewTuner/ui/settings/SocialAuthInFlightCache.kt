/*
 * Keeps WeChat and QQ authorization flags, launch timestamps and codes in one process-wide object.
 * Every field is @Volatile, so each read sees the latest write from any thread.
 */
package com.dormerex.NewTuner.ui.settings

/**
 * 进程内的社交授权去重缓存。
 *
 * 状态放在单例中而非 ViewModel 里，使其不随 ViewModel 生命周期重置。
 */
internal object SocialAuthInFlightCache {
    @Volatile var wechatInFlight: Boolean = false

    @Volatile var lastWechatLaunchAtMs: Long = 0L

    /** 微信最近一次已处理的授权码，用于跳过重复处理。 */
    @Volatile var lastWechatHandledCode: String? = null

    /** 微信绑定是否正在进行。 */
    @Volatile var wechatBindRunning: Boolean = false

    @Volatile var qqInFlight: Boolean = false

    @Volatile var lastQqLaunchAtMs: Long = 0L

    /** 待处理的微信绑定授权码。 */
    @Volatile var pendingWechatBindCode: String? = null
}
