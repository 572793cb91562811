/*
 * Holds the member subscription screen's state as two read-only state flows backed by private
 * mutable ones, with lazily created token and profile stores and the member API. A buffered
 * channel carries navigation events to the UI as a flow. An atomic flag records that the next
 * visit should fully refresh.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.data.auth.ProfileStore
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.member.MemberApi
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex

class MemberSubscriptionViewModel(app: Application) : AndroidViewModel(app) {
    private val _ui = MutableStateFlow(MemberUiState())
    val ui: StateFlow<MemberUiState> = _ui

    private val _subUi = MutableStateFlow(MemberSubscriptionUiState())
    val subUi: StateFlow<MemberSubscriptionUiState> = _subUi

    /**
     * Created without locking, so the first access should come from a single thread.
     */
    private val tokenStore by lazy(LazyThreadSafetyMode.NONE) { TokenStore(getApplication<Application>()) }
    private val profileStore by lazy(LazyThreadSafetyMode.NONE) { ProfileStore.getInstance(getApplication<Application>()) }
    private val memberApi: MemberApi by lazy(LazyThreadSafetyMode.NONE) { CloudBaseService.member }
    private val busy = AtomicBoolean(false)
    /** 下次进入本页时整刷 */
    private val refreshOnNextEnter = AtomicBoolean(false)
    /**
     * The buffer keeps events sent while nothing collects; receiveAsFlow hands each event to only
     * one collector.
     */
    private val navEvents = Channel<MemberNavEvent>(Channel.BUFFERED)
    val navEventFlow: Flow<MemberNavEvent> = navEvents.receiveAsFlow()
    private val bootstrapMutex = Mutex()

    /** 丢弃尚未消费的导航事件 */
    fun clearPendingNavEvents() {
        // tryReceive fails once the buffer is empty, so getOrNull gives null and the loop ends.
        while (true) {
            val r = navEvents.tryReceive()
            if (r.getOrNull() == null) break
        }
    }

    fun markRefreshOnNextEnter() {
        refreshOnNextEnter.set(true)
    }

    /**
     * getAndSet returns true once after a mark and resets the flag, so later calls return false
     * until markRefreshOnNextEnter runs again.
     */
    fun consumeRefreshOnNextEnter(): Boolean = refreshOnNextEnter.getAndSet(false)

}
