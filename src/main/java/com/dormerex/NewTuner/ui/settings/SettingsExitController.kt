/*
 * Hands exit requests through a buffered channel to whoever collects requests, and each request is
 * received by only one collector.
 */
package com.dormerex.NewTuner.ui.settings

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * 设置页退出请求的桥梁。
 *
 * 发送方通过 [requestExitTo] 发出请求并挂起等待；
 * 收集 [requests] 的一方处理请求后，通过 Request.result 回传结果。
 */
class SettingsExitController {
    /**
     * 退出请求：目标 tab 索引，以及由处理方完成的结果。
     */
    data class Request(
        val targetTabIndex: Int,
        val result: CompletableDeferred<Boolean> = CompletableDeferred()
    )

    /**
     * BUFFERED lets send return before any collector runs, and it suspends only once the buffer is
     * full.
     */
    private val channel = Channel<Request>(Channel.BUFFERED)
    val requests: Flow<Request> = channel.receiveAsFlow()

    /**
     * 请求退出到指定 tab 索引，挂起直到处理方给出结果。
     */
    suspend fun requestExitTo(targetTabIndex: Int): Boolean {
        val request = Request(targetTabIndex)
        channel.send(request)
        /**
         * Never resumes if the collector never completes result.
         */
        return request.result.await()
    }
}
