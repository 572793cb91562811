/*
 * Backs the member detail settings screen: it exposes a UI state flow seeded from BindingMemCache,
 * plus two one-shot event streams for general prompts and social-binding results. The WeChat and
 * QQ authorization flags, pending codes and launch times live in SocialAuthInFlightCache, not in
 * this class, so every reader of that object sees the same state. For WeChat,
 * tryBeginWechatAuthForBind marks a launch, then onWechatBindAuthCode queues the returned code and
 * startPendingWechatBind runs bindWechatWithCode in viewModelScope. refreshWechatBindStatus
 * separately loads the bound status on the IO dispatcher and merges it into the UI state.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.auth.ProfileStore
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.ui.wechat.WechatAuthBus
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * ViewModel：成员中心详情页
 */
class MemberDetailViewModel(app: Application) : AndroidViewModel(app) {

  // ================= 防抖与分页隔离 =================
  private var pendingEmail: String? = null
  private var pendingEmailVerificationId: String? = null

  private var pendingPhoneE164: String? = null
  private var pendingPhoneVerificationId: String? = null

  // ================= UI =================
  private val _ui = MutableStateFlow(
    MemberUiState(
      wechatBound = BindingMemCache.wechatBound,
      qqBound = BindingMemCache.qqBound,
      qqAppId = BindingMemCache.qqAppId
    )
  )
  /**
   * Starts from the cached binding flags, so the screen shows the last known values before any
   * refresh finishes.
   */
  val ui: StateFlow<MemberUiState> = _ui

  // ================= Events（一次性提示）=================
  private val _events = MutableSharedFlow<MemberUiEvent>(replay = 0, extraBufferCapacity = 1)
  /**
   * With no replay, an event emitted while nobody collects is lost; the single extra slot lets
   * emit return without waiting on a slow collector.
   */
  val events: SharedFlow<MemberUiEvent> = _events.asSharedFlow()


  // ================= Social bind events =================
  private val _socialEvents = MutableSharedFlow<SocialBindEvent>(replay = 0, extraBufferCapacity = 1)
  val socialEvents: SharedFlow<SocialBindEvent> = _socialEvents.asSharedFlow()

  // ================= Store =================
  private val tokenStore: TokenStore by lazy(LazyThreadSafetyMode.NONE) { TokenStore(getApplication()) }
  /**
   * Created on first use without locking, so it must only be touched from one thread.
   */
  private val profileStore: ProfileStore by lazy(LazyThreadSafetyMode.NONE) { ProfileStore.getInstance(getApplication()) }

  private val busy = AtomicBoolean(false)
  private val wechatStatusBusy = AtomicBoolean(false) // refresh 不可并发
  private val wechatOpBusy = AtomicBoolean(false)

  private val qqStatusBusy = AtomicBoolean(false)
  private val qqOpBusy = AtomicBoolean(false)


  fun isWechatAuthInFlight(): Boolean = SocialAuthInFlightCache.wechatInFlight
  fun isQqAuthInFlight(): Boolean = SocialAuthInFlightCache.qqInFlight

  fun setWechatAuthInFlight(value: Boolean) {
    SocialAuthInFlightCache.wechatInFlight = value
  }

  fun setQqAuthInFlight(value: Boolean) {
    SocialAuthInFlightCache.qqInFlight = value
  }


  /**
   * 将“微信绑定授权”标记为 in-flight。
   *
   * 已在 in-flight 且未超过 staleAfterMs 时返回 false；超时的 in-flight 会被重置。
   */
  fun tryBeginWechatAuthForBind(staleAfterMs: Long = 60_000L): Boolean {
    // elapsedRealtime is monotonic, so changing the wall clock cannot make a launch look stale or
    // fresh.
    val now = SystemClock.elapsedRealtime()
    if (SocialAuthInFlightCache.wechatInFlight) {
      val elapsed = now - SocialAuthInFlightCache.lastWechatLaunchAtMs
      // Example: launched at 10_000 and called at 50_000 gives 40_000 < 60_000, so it is refused;
      // at 75_000 the 65_000 gap counts as stale and the flag is reset.
      if (elapsed < staleAfterMs) return false
      SocialAuthInFlightCache.wechatInFlight = false
    }

    SocialAuthInFlightCache.lastWechatLaunchAtMs = now

    // 清空上一轮的去重标记（允许相同 code 被重试发送）
    SocialAuthInFlightCache.lastWechatHandledCode = null
    // Also drops a queued code, so the new launch cannot resume an old one.
    SocialAuthInFlightCache.pendingWechatBindCode = null

    SocialAuthInFlightCache.wechatInFlight = true
    return true
  }



  /**
   * 微信授权结果处理。
   *
   * 目的：关闭 inFlight，并避免同一个 code 被重复处理。
   */
  fun consumeWechatBindAuthSuccess(code: String): Boolean {
    val c = code.trim()
    if (c.isEmpty()) return false
    // A code is accepted only while a launch is marked, so one arriving after cancel or a stale
    // reset is refused.
    if (!SocialAuthInFlightCache.wechatInFlight) return false
    // Trimming first means " abc " after "abc" counts as a duplicate.
    if (SocialAuthInFlightCache.lastWechatHandledCode == c) return false
    SocialAuthInFlightCache.lastWechatHandledCode = c
    SocialAuthInFlightCache.wechatInFlight = false
    return true
  }

  /**
   * 微信取消/失败时调用，确保不会一直卡在 inFlight。
   */
  fun consumeWechatBindAuthCancelOrError(): Boolean {
    if (!SocialAuthInFlightCache.wechatInFlight) return false
    SocialAuthInFlightCache.wechatInFlight = false
    // Cancel resets in-flight, the queued code and the running flag together.
    SocialAuthInFlightCache.pendingWechatBindCode = null
    SocialAuthInFlightCache.wechatBindRunning = false
    return true
  }



  /**
   * 微信授权成功拿到 code 后，由 VM 异步执行绑定请求。
   */
  fun onWechatBindAuthCode(code: String): Boolean {
    val c = code.trim()
    if (c.isEmpty()) return false
    // Unlike consumeWechatBindAuthSuccess, this does not require in-flight; it refuses only codes
    // already bound or already queued.
    if (SocialAuthInFlightCache.lastWechatHandledCode == c) return false
    if (SocialAuthInFlightCache.pendingWechatBindCode == c) return false

    SocialAuthInFlightCache.pendingWechatBindCode = c
    SocialAuthInFlightCache.wechatInFlight = false
    startPendingWechatBind()
    return true
  }

  /**
   * 补发挂起的 bindWechat 请求。
   */
  fun resumePendingWechatBind() {
    val pending = SocialAuthInFlightCache.pendingWechatBindCode
    // Does nothing when no code is queued; otherwise it goes through the running guard, so a bind
    // already underway is not started twice.
    if (pending.isNullOrBlank()) return
    startPendingWechatBind()
  }

  private fun startPendingWechatBind() {
    val code = SocialAuthInFlightCache.pendingWechatBindCode?.trim().orEmpty()
    if (code.isEmpty()) return
    // Only one bind coroutine runs at a time; a code queued meanwhile waits in
    // pendingWechatBindCode and is picked up in finally.
    if (SocialAuthInFlightCache.wechatBindRunning) return

    SocialAuthInFlightCache.wechatBindRunning = true
    viewModelScope.launch {
      try {
        val msg = bindWechatWithCode(code)
        // A null result means success; a non-null value is the error text passed to
        // WechatBindFail.
        if (msg == null) {
          SocialAuthInFlightCache.lastWechatHandledCode = code
          // Cleared only if still the same code, so a newer code queued during the request
          // survives.
          if (SocialAuthInFlightCache.pendingWechatBindCode == code) SocialAuthInFlightCache.pendingWechatBindCode = null
          runCatching { WechatAuthBus.clearReplay() }
          _socialEvents.emit(SocialBindEvent.WechatBindOk)
        } else {
          // 失败也要清空 replay
          if (SocialAuthInFlightCache.pendingWechatBindCode == code) SocialAuthInFlightCache.pendingWechatBindCode = null
          runCatching { WechatAuthBus.clearReplay() }
          _socialEvents.emit(SocialBindEvent.WechatBindFail(msg))
        }
      } finally {
        // Released in finally so an exception or cancellation cannot block later binds.
        SocialAuthInFlightCache.wechatBindRunning = false
        val next = SocialAuthInFlightCache.pendingWechatBindCode?.trim()
        // Chains to a newer queued code; the inequality check stops the same code from being
        // retried, and isActive skips the chain after the scope is cancelled.
        if (isActive && !next.isNullOrEmpty() && next != code) startPendingWechatBind()
      }
    }
  }

  /**
   * Same stale-timeout rule as the WeChat version, but with no code bookkeeping.
   */
  fun tryBeginQqAuthForBind(staleAfterMs: Long = 60_000L): Boolean {
    val now = SystemClock.elapsedRealtime()
    if (SocialAuthInFlightCache.qqInFlight) {
      val elapsed = now - SocialAuthInFlightCache.lastQqLaunchAtMs
      if (elapsed < staleAfterMs) return false
      SocialAuthInFlightCache.qqInFlight = false
    }
    SocialAuthInFlightCache.lastQqLaunchAtMs = now
    SocialAuthInFlightCache.qqInFlight = true
    return true
  }

  fun endQqAuthForBind() {
    SocialAuthInFlightCache.qqInFlight = false
  }


  /**
   * 刷新微信绑定状态。
   */
  fun refreshWechatBindStatus(force: Boolean = false) {
    // compareAndSet lets only one refresh run; a call made during a refresh returns at once.
    if (!wechatStatusBusy.compareAndSet(false, true)) return


    viewModelScope.launch {
      try {
        // 开始
        _ui.value = _ui.value.copy(wechatLoading = true, wechatErr = null)

        // The pair holds the bound flag, or null if unknown, and an error message.
        val finalResult: Pair<Boolean?, String?> = withContext(Dispatchers.IO) { loadWechatBindStatus() }



        val (wechatBound, err) = finalResult

        val prev: MemberUiState = _ui.value
        BindingMemCache.updateWechat(wechatBound)

        // A null result keeps the previous bound value, so a failed lookup does not flip the
        // screen to unbound.
        _ui.value = prev.copy(
          wechatLoading = false,
          wechatErr = err,
          wechatBound = wechatBound ?: prev.wechatBound,
        )

      } finally {
        // Released in finally so a failure or cancellation does not block later refreshes.
        wechatStatusBusy.set(false)
      }
    }

  }

}
