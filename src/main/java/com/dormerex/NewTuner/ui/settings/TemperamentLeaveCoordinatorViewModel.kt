/*
 * Hands each leave request to the UI through a buffered channel and suspends the caller until the
 * UI decides. requestLeave sends the request, waits up to 800 ms for the acknowledgement, then
 * returns the decision.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 协调离开调音律页面的请求：请求经 [requests] 交给 UI，
 * UI 处理后完成 shownAck，最终结果通过 result 返回给 requester。
 */
class TemperamentLeaveCoordinatorViewModel : ViewModel() {

    sealed interface Intent {
        data class SwitchDetail(val target: SettingsDetailRoute) : Intent
        data class ExitSettingsToTab(val targetTabIndex: Int) : Intent
        object PopDetail : Intent
    }

    data class Request(
        val intent: Intent,
        /** UI 收到并处理本次请求后完成 */
        val shownAck: CompletableDeferred<Unit> = CompletableDeferred(),
        /** 本次离开的最终结果；超时未收到确认时为 false。 */
        val result: CompletableDeferred<Boolean> = CompletableDeferred(),
    ) {
        /** UI 的决定：允许（true）或取消（false）本次离开。 */
        fun onDecision(approved: Boolean) {
            // Both deferreds are completed together here, so a caller that gets past the
            // acknowledgement wait finds the result already set.
            shownAck.complete(Unit)
            result.complete(approved)
        }
    }

    private val channel = Channel<Request>(Channel.BUFFERED)
    val requests = channel.receiveAsFlow()

    /**
     * @return result 中给出的结果；800ms 内未收到 shownAck 时为 false。
     */
    suspend fun requestLeave(intent: Intent): Boolean {
        val req = Request(intent = intent)
        channel.send(req)

        // The 800 ms timer starts only after send returns, so time spent waiting for buffer space
        // is not counted.
        val ack = withTimeoutOrNull(800) {
            req.shownAck.await()
        }
        if (ack == null) {
            // 兜底：超出超时仍没收到 UI 的确认，则认为本次请求无效。
            req.result.complete(false)
            return false
        }
        // UI 已确认，等待最终结果。
        return req.result.await()
    }
}
