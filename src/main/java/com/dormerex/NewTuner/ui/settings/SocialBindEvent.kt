/*
 * Carries a WeChat bind outcome; a failure also carries its message.
 */
package com.dormerex.NewTuner.ui.settings

/**
 * 单次事件：把微信绑定的成败一次性下发给 UI 层。
 */
sealed interface SocialBindEvent {
    object WechatBindOk : SocialBindEvent
    data class WechatBindFail(val message: String) : SocialBindEvent
}
