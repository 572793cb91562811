/*
 * Relays payment results as hot events; post can be called from any thread and never suspends.
 */
package com.dormerex.NewTuner.pay.wechat

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

// 微信支付回调结果事件总线（WXPayEntryActivity 发出，订阅页收集）
object WeChatPayResultBus {
    /** errCode：0 成功，-1 错误，-2 用户取消（微信 BaseResp 的取值）。 */
    data class Result(val errCode: Int, val errStr: String? = null)

    /**
     * There is no replay and one extra buffer slot that drops the oldest value: a result posted
     * with no collector is lost, and a slow collector sees only the newest one.
     */
    private val _results = MutableSharedFlow<Result>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val results: SharedFlow<Result> = _results.asSharedFlow()

    fun post(r: Result) {
        _results.tryEmit(r)
    }
}
