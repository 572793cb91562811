/*
 * Carries WeChat auth outcomes from emit callers to collectors of events. One replayed event lets
 * a late subscriber still see the last result, and clearReplay drops it once it has been handled.
 */
package com.dormerex.NewTuner.ui.wechat

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

// 微信授权结果事件总线
object WechatAuthBus {
    sealed interface Event {
        data class Success(val code: String) : Event
        data class Error(val errCode: Int, val errStr: String?) : Event
        data object Cancel : Event
    }

    private val _events = MutableSharedFlow<Event>(
        replay = 1,                                // 新订阅者可收到最近一次结果
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val events: SharedFlow<Event> = _events.asSharedFlow()

    fun emit(e: Event) {
        // tryEmit never suspends; with DROP_OLDEST, a full buffer discards the oldest event
        // instead of failing.
        _events.tryEmit(e)
    }

    // 处理完一次事件后清空回放缓存，避免重复处理
    fun clearReplay() {
        _events.resetReplayCache()
    }
}
