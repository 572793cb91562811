/*
 * Backs the member detail screen by holding a MemberUiState flow and two one-shot event flows, and
 * by running account actions against CloudBaseService.member on Dispatchers.IO. Those actions are
 * nickname edits, two-step email and phone rebinding, and WeChat/QQ bind and unbind. The bind,
 * unbind, nickname and rebind actions each run maybeBootstrapByClockLead and read the access token
 * from TokenStore before calling the server. A message from either step, or an HTTP 401/403, goes
 * through requireReloginAfterCleanup, which wipes local auth data and emits RequireRelogin.
 * Suspend actions return null on success or a user-facing text from mapThrowableToUserMessage or
 * mapServerErrorToUserMessage. Bind state is mirrored in BindingMemCache, authorization progress
 * lives in SocialAuthInFlightCache, and AtomicBoolean pairs allow one status refresh and one
 * bind/unbind per provider at a time.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.BuildConfig
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.auth.AuthCleanup
import com.dormerex.NewTuner.data.auth.BackupPref
import com.dormerex.NewTuner.data.auth.ProfileStore
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.auth.VipRestoreGuard
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.EditUserBasicReq
import com.dormerex.NewTuner.data.remote.MeResp
import com.dormerex.NewTuner.data.remote.SendCodeReq
import com.dormerex.NewTuner.data.remote.VerifyReq
import com.dormerex.NewTuner.data.remote.member.QqBindReq
import com.dormerex.NewTuner.data.remote.member.WechatBindReq
import com.dormerex.NewTuner.domain.bootstrap.MemberPreShowBootstrap
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.auth.qq.QqAuthActivity
import com.dormerex.NewTuner.ui.auth.qq.QqAuthResult
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.parseContactId
import com.dormerex.NewTuner.ui.utils.toCloudbasePhoneNumber
import com.dormerex.NewTuner.ui.wechat.WechatAuthBus
import com.dormerex.NewTuner.ui.wechat.WechatAuthManager
import com.dormerex.NewTuner.utils.TrustedTime
import com.google.gson.Gson
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLHandshakeException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.HttpException
import com.dormerex.NewTuner.ui.metronome.optNullableString

/**
 * Passed as the log tag to performLogout; the logging helpers further down spell out the same
 * literal instead of using this constant.
 */
private const val TAG = "MemberDetailVM"

/**
 * ViewModel：成员中心详情页
 */
class MemberDetailViewModel(app: Application) : AndroidViewModel(app) {

  // ================= 防抖与分页隔离 =================
  private var pendingEmail: String? = null
  /**
   * Email rebinding state: startEmailRebind sets the pending email and verification id only after
   * the code request succeeds, and confirmEmailRebind reads them and clears them only on success,
   * so a wrong code can be retried without requesting a new one. They are plain instance fields,
   * so a new ViewModel instance has to request a code again.
   */
  private var pendingEmailVerificationId: String? = null

  /**
   * Holds the normalized E.164 number from parseContactId, not the raw input; it follows the same
   * start/confirm lifecycle as the email pair.
   */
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
   * Seeded from BindingMemCache so the WeChat/QQ bound flags and the QQ app id are shown before
   * the first status refresh finishes; writers use either update {} or read-copy-assign on value.
   */
  val ui: StateFlow<MemberUiState> = _ui

  // ================= Events（一次性提示）=================
  private val _events = MutableSharedFlow<MemberUiEvent>(replay = 0, extraBufferCapacity = 1)
  /**
   * With replay 0 an event emitted while nothing collects is dropped and a late collector never
   * sees earlier events; the single extra buffer slot lets one emit complete without suspending
   * while a collector is still busy.
   */
  val events: SharedFlow<MemberUiEvent> = _events.asSharedFlow()


  // ================= Social bind events =================
  private val _socialEvents = MutableSharedFlow<SocialUiEvent>(replay = 0, extraBufferCapacity = 1)
  /**
   * Carries bind results and WeChat cancel or jump-failure notices from startPendingWechatBind and
   * handleWechatAuthEvent, with the same drop-when-unobserved behavior as events.
   */
  val socialEvents: SharedFlow<SocialUiEvent> = _socialEvents.asSharedFlow()

  // ================= Store =================
  internal val tokenStore: TokenStore by lazy(LazyThreadSafetyMode.NONE) { TokenStore(getApplication()) }
  /**
   * Both stores are built on first use from the Application; tokenStore is constructed for this
   * ViewModel, while profileStore comes from ProfileStore.getInstance.
   */
  internal val profileStore: ProfileStore by lazy(LazyThreadSafetyMode.NONE) { ProfileStore.getInstance(getApplication()) }

  private val busy = AtomicBoolean(false)
  private val wechatStatusBusy = AtomicBoolean(false) // refresh 不可并发
  /**
   * Set by a forced refreshWechatBindStatus that arrives while another refresh runs; the running
   * call's finally block reads and clears it and starts one more forced refresh, so any number of
   * forced requests during a run collapse into a single rerun.
   */
  private val wechatStatusRerun = AtomicBoolean(false)
  /**
   * Held for the whole of bindWechatWithCode or unbindWechat, so a bind and an unbind never
   * overlap; a second caller gets the in-progress message at once instead of waiting.
   */
  private val wechatOpBusy = AtomicBoolean(false)

  /**
   * QQ counterparts of the WeChat flags: status-refresh guard, queued forced rerun, and the
   * bind/unbind guard shared by bindQqWithAccessToken and unbindQq.
   */
  private val qqStatusBusy = AtomicBoolean(false)
  private val qqStatusRerun = AtomicBoolean(false)
  private val qqOpBusy = AtomicBoolean(false)


  /**
   * The in-flight flags are read through the SocialAuthInFlightCache type rather than this
   * instance, so they are shared by every MemberDetailViewModel and outlive any single one.
   */
  fun isWechatAuthInFlight(): Boolean = SocialAuthInFlightCache.wechatInFlight
  fun isQqAuthInFlight(): Boolean = SocialAuthInFlightCache.qqInFlight

  /**
   * Sets the flag directly with no launch-time bookkeeping; tryBeginWechatAuthForBind is the
   * variant that also records the launch time and clears old codes.
   */
  fun setWechatAuthInFlight(value: Boolean) {
    SocialAuthInFlightCache.wechatInFlight = value
  }

  /**
   * Direct setter like setWechatAuthInFlight, with no launch-time update.
   */
  fun setQqAuthInFlight(value: Boolean) {
    SocialAuthInFlightCache.qqInFlight = value
  }


  /**
   * 将“微信绑定授权”标记为 in-flight。
   *
   * 已在 in-flight 且未超过 staleAfterMs 时返回 false；超时的 in-flight 会被重置。
   */
  fun tryBeginWechatAuthForBind(staleAfterMs: Long = 60_000L): Boolean {
    // elapsedRealtime is monotonic, so a wall-clock change cannot make a launch look fresh or
    // stale. Example: launch recorded at 10,000 ms with the flag still set; a call at 50,000 sees
    // 40,000 < 60,000 and returns false, while a call at 75,000 sees 65,000, resets the flag and
    // starts a new attempt.
    val now = SystemClock.elapsedRealtime()
    if (SocialAuthInFlightCache.wechatInFlight) {
      val elapsed = now - SocialAuthInFlightCache.lastWechatLaunchAtMs
      if (elapsed < staleAfterMs) return false
      // A stale flag is cleared here, and the same call then goes on to start a fresh attempt.
      SocialAuthInFlightCache.wechatInFlight = false
    }

    // Recorded before the flag is set, so the stale check of the next call measures from this
    // launch.
    SocialAuthInFlightCache.lastWechatLaunchAtMs = now

    // 清空上一轮的去重标记（允许相同 code 被重试发送）
    SocialAuthInFlightCache.lastWechatHandledCode = null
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
    // Returns true only once per code and only while an authorization is marked in flight; a
    // repeated delivery of the same trimmed code, or any delivery after the flag was cleared,
    // returns false without side effects.
    val c = code.trim()
    if (c.isEmpty()) return false
    if (!SocialAuthInFlightCache.wechatInFlight) return false
    if (SocialAuthInFlightCache.lastWechatHandledCode == c) return false
    // Recording the code before clearing the flag is what makes a second delivery of the same code
    // fail the check above.
    SocialAuthInFlightCache.lastWechatHandledCode = c
    SocialAuthInFlightCache.wechatInFlight = false
    return true
  }

  /**
   * 微信取消/失败时调用，确保不会一直卡在 inFlight。
   */
  fun consumeWechatBindAuthCancelOrError(): Boolean {
    // Returns false when nothing was in flight; handleWechatAuthEvent relies on this to skip a
    // second event for a replayed cancel or error.
    if (!SocialAuthInFlightCache.wechatInFlight) return false
    SocialAuthInFlightCache.wechatInFlight = false
    // Besides the in-flight flag, it also drops any queued code and the running marker.
    SocialAuthInFlightCache.pendingWechatBindCode = null
    SocialAuthInFlightCache.wechatBindRunning = false
    return true
  }



  /**
   * 微信授权成功拿到 code 后，由 VM 异步执行绑定请求。
   */
  fun onWechatBindAuthCode(code: String): Boolean {
    // Unlike consumeWechatBindAuthSuccess this does not require the in-flight flag; it rejects
    // only a blank code, a code already recorded as handled, or the code already queued. Because
    // consumeWechatBindAuthSuccess writes the same lastWechatHandledCode, a code it has accepted
    // is rejected here.
    val c = code.trim()
    if (c.isEmpty()) return false
    if (SocialAuthInFlightCache.lastWechatHandledCode == c) return false
    if (SocialAuthInFlightCache.pendingWechatBindCode == c) return false

    // The code is queued before starting, so if a bind is already running, that run's finally
    // block picks it up afterwards.
    SocialAuthInFlightCache.pendingWechatBindCode = c
    SocialAuthInFlightCache.wechatInFlight = false
    // startPendingWechatBind launches the request and returns at once, so true means accepted, not
    // bound.
    startPendingWechatBind()
    return true
  }

  /**
   * 补发挂起的 bindWechat 请求。
   */
  fun resumePendingWechatBind() {
    // A code stays queued when the bind coroutine was cancelled, because cancellation skips both
    // clearing branches and the finally block does not restart while inactive; this call picks
    // such a code up again.
    val pending = SocialAuthInFlightCache.pendingWechatBindCode
    if (pending.isNullOrBlank()) return
    startPendingWechatBind()
  }

  private fun startPendingWechatBind() {
    val code = SocialAuthInFlightCache.pendingWechatBindCode?.trim().orEmpty()
    if (code.isEmpty()) return
    // wechatBindRunning keeps this single-flight across all instances; a code arriving meanwhile
    // stays in pendingWechatBindCode and is drained by the finally block below.
    if (SocialAuthInFlightCache.wechatBindRunning) return

    SocialAuthInFlightCache.wechatBindRunning = true
    viewModelScope.launch {
      try {
        // bindWechatWithCode returns null on success or a message; when an unbind holds
        // wechatOpBusy it returns the in-progress text, which surfaces here as BindFailed.
        val msg = bindWechatWithCode(code)
        if (msg == null) {
          // Marking the code handled stops onWechatBindAuthCode from binding it again; the pending
          // slot is cleared only if no newer code replaced it during the request.
          SocialAuthInFlightCache.lastWechatHandledCode = code
          if (SocialAuthInFlightCache.pendingWechatBindCode == code) SocialAuthInFlightCache.pendingWechatBindCode = null
          // runCatching keeps a failure in clearReplay from skipping the BindSuccess emit.
          runCatching { WechatAuthBus.clearReplay() }
          _socialEvents.emit(SocialUiEvent.BindSuccess)
        } else {
          // 失败也要清空 replay
          if (SocialAuthInFlightCache.pendingWechatBindCode == code) SocialAuthInFlightCache.pendingWechatBindCode = null
          runCatching { WechatAuthBus.clearReplay() }
          _socialEvents.emit(SocialUiEvent.BindFailed(msg))
        }
      } finally {
        SocialAuthInFlightCache.wechatBindRunning = false
        val next = SocialAuthInFlightCache.pendingWechatBindCode?.trim()
        // Drains a code that arrived while this one ran. Example: A is running, B arrives and is
        // queued; A finishes, pending is B so it is not cleared, and here next = B ≠ A starts B.
        // isActive stops the chain once the scope is cancelled.
        if (isActive && !next.isNullOrEmpty() && next != code) startPendingWechatBind()
      }
    }
  }

  /**
   * Same stale-time scheme as tryBeginWechatAuthForBind, 60 s on the monotonic clock, but without
   * code bookkeeping because the QQ result comes back as an activity result handled by
   * handleQqLoginResult.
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

  /**
   * Clears the flag unconditionally; handleQqLoginResult calls it first for every result, success
   * or not.
   */
  fun endQqAuthForBind() {
    SocialAuthInFlightCache.qqInFlight = false
  }


  /**
   * 刷新微信绑定状态。
   */
  fun refreshWechatBindStatus(force: Boolean = false) {
    // A forced refresh requested while one is running is queued; other requests are dropped.
    if (!wechatStatusBusy.compareAndSet(false, true)) {
      if (force) wechatStatusRerun.set(true)
      return
    }


    // From here the coroutine owns wechatStatusBusy; the finally block releases it even on
    // cancellation or an exception from the load.
    viewModelScope.launch {
      try {
        // 开始
        _ui.update { it.copy(wechatStatusLoading = true, wechatLastError = null) }

        // loadWechatBindStatus returns (bound, error), where a null bound means the status is
        // unknown, for example after a network failure or a forced logout.
        val finalResult: Pair<Boolean?, String?> = withContext(Dispatchers.IO) { loadWechatBindStatus() }



        val (wechatBound, err) = finalResult

        // The memory cache is passed the raw result, null included, while the UI below keeps its
        // previous bound flag when the result is null.
        BindingMemCache.updateWechat(wechatBound)

        // The error is always replaced, so a successful load clears an older message.
        _ui.update { prev ->
          prev.copy(
            wechatStatusLoading = false,
            wechatLastError = err,
            wechatBound = wechatBound ?: prev.wechatBound,
          )
        }

      } finally {
        wechatStatusBusy.set(false)
        // Releasing the busy flag before reading rerun lets the recursive call acquire it; a
        // forced request that arrives between these two lines finds the flag free and starts
        // directly.
        if (wechatStatusRerun.getAndSet(false)) refreshWechatBindStatus(force = true)
      }
    }

  }




    // ✅ 微信绑定（加锁/loading；成功后强制刷新会员资料）
    suspend fun bindWechatWithCode(code: String): String? = withContext(Dispatchers.IO) {
        // A rejected call returns before the try, so it leaves wechatOpLoading and the busy flag
        // to the call that owns them.
        if (!wechatOpBusy.compareAndSet(false, true)) {
            return@withContext "微信操作进行中，请稍后"
        }
        // Loading is set and the error cleared only after the busy flag is taken, so a rejected
        // call does not touch the UI.
        _ui.update { it.copy(wechatOpLoading = true, wechatLastError = null) }

        try {
            val app = getApplication<Application>()
            // The device id is read before the clock check and is sent with the bind request.
            val deviceId = DeviceId.get(app)

            // ✅ 时钟超前检查：返回非空消息时强制登出
            val bootstrapMsg = maybeBootstrapByClockLead()
            // Any non-null message from the clock-lead check logs the user out here, including a
            // bootstrap Error, not only a ForceLogout result.
            if (bootstrapMsg != null) {
                forceLogoutWithBackup(bootstrapMsg)
                return@withContext bootstrapMsg
            }

            // A token read that throws counts the same as no token and forces a logout.
            val tokens = runCatching { tokenStore.read() }.getOrNull()
            val access = tokens?.accessToken
            if (access.isNullOrBlank()) {
                val msg = "未登录或登录已失效"
                forceLogoutWithBackup(msg)
                return@withContext msg
            }

            // bindWechat gets the auth code, the platform tag "android", the bearer token and the
            // device id; a thrown exception lands in the catch below.
            val api = CloudBaseService.member
            val resp = api.bindWechat(
                authorization = "Bearer $access",
                deviceId = deviceId,
                body = WechatBindReq(code = code, client_platform = "android")
            )

            // A response with ok = false keeps the session: only the message is shown, with a
            // generic bind-failed text when the server sends none.
            if (!resp.ok) {
                val msg = resp.message ?: "绑定失败"
                _ui.update { it.copy(wechatLastError = msg) }
                return@withContext msg
            }

            // ✅ 本地立刻更新绑定缓存
            BindingMemCache.updateWechat(true)

            // The bound flag is set locally at once; the forced refresh below then replaces it
            // with the server's view, or queues that refresh if one is running.
            _ui.update { it.copy(wechatBound = true, wechatLastError = null) }

            // ✅ 标记会员资料需刷新（异常忽略）
            runCatching { setMemberNeedsRefresh(true) }
            // ✅ 无论 setMemberNeedsRefresh 是否异常，都强制刷新一次
            refreshWechatBindStatus(force = true)

            // null is the success value that startPendingWechatBind turns into BindSuccess.
            null
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            // The network check runs first; Retrofit's HttpException is a RuntimeException, so it
            // never matches isNetworkUnreachable and is the only failure that can reach the
            // 401/403 logout branch.
            val userMsg = if (isNetworkUnreachable(t)) {
                mapThrowableToUserMessage(t)
            } else if (isAuth401or403(t)) {
                val msg = "微信绑定认证失败"
                forceLogoutWithBackup(msg)
                "认证失败，请重新登录"
            } else {
                mapThrowableToUserMessage(t)
            }
            _ui.update { it.copy(wechatLastError = userMsg) }
            userMsg
        } finally {
            // Runs on every exit, including cancellation and the early returns inside the try, so
            // loading ends and the next bind or unbind can start.
            _ui.update { it.copy(wechatOpLoading = false) }
            wechatOpBusy.set(false)
        }
    }



    // Only one status refresh runs at a time; a forced request made meanwhile is queued, others are dropped.
    fun refreshQqBindStatus(force: Boolean = false) {
        if (!qqStatusBusy.compareAndSet(false, true)) {
            if (force) qqStatusRerun.set(true)
            return
        }
        viewModelScope.launch {
            try {
                _ui.value = _ui.value.copy(qqStatusLoading = true, qqLastError = null)
                // loadQqBindStatus yields (bound, appId, message); a null bound or appId keeps the
                // values already on screen, while the message always replaces qqLastError.
                val (bound, appId, mismatchMsg) = withContext(Dispatchers.IO) { loadQqBindStatus() }
                // The state is read again after the IO call, so fields changed during the load,
                // such as qqOpLoading, are kept.
                val current = _ui.value
                BindingMemCache.updateQq(bound, appId)
                _ui.value = current.copy(
                    qqBound = bound ?: current.qqBound,
                    qqLastError = mismatchMsg,
                    qqStatusLoading = false,
                    qqAppId = appId ?: current.qqAppId
                )
            } finally {
                qqStatusBusy.set(false)
                // Same drain-once scheme as the WeChat refresh: at most one forced rerun follows,
                // however many forced calls came in.
                if (qqStatusRerun.getAndSet(false)) refreshQqBindStatus(force = true)
            }
        }
    }


    // QQ 绑定/解绑并发保护 ===

    // 绑定：401/403 即踢回；其它错误保持在线，仅提示错误信息；成功返回 null

    suspend fun bindQqWithAccessToken(accessToken: String, openId: String?, unionId: String?): String? =
        withContext(Dispatchers.IO) {
            // The busy check sits outside the try, so a rejected second call returns without
            // clearing the flag or qqOpLoading, which still belong to the running call.
            if (!qqOpBusy.compareAndSet(false, true)) return@withContext "QQ 操作进行中，请稍后"
            // Set before the try, so the finally below, which resets it, only runs for a call that
            // acquired qqOpBusy.
            _ui.value = _ui.value.copy(qqOpLoading = true, qqLastError = null)
            try {
                try {
                    val ctx = getApplication<Application>()
                    val deviceId = DeviceId.get(ctx)

                    maybeBootstrapByClockLead()?.let { secondLine ->
                        forceLogoutWithBackup(secondLine)
                        return@withContext secondLine
                    }

                    // A read failure becomes null and falls into the not-logged-in branch.
                    val token = try { tokenStore.read() } catch (_: Throwable) { null }?.accessToken
                    if (token.isNullOrBlank()) {
                        val msg = "未登录或登录已失效"
                        forceLogoutWithBackup(msg); return@withContext msg
                    }
                    val resp = CloudBaseService.member.bindQq("Bearer $token", deviceId,
                        body = QqBindReq(accessToken, openId, unionId))
                    if (!resp.ok) {
                        val msg = resp.message ?: "绑定失败"
                        _ui.value = _ui.value.copy(qqLastError = msg)
                        return@withContext msg
                    }
                    // 直接更新缓存与 UI（以服务端返回为准）
                    BindingMemCache.updateQq(true, _ui.value.qqAppId)
                    _ui.value = _ui.value.copy(qqBound = true, qqLastError = null)

                    // === 触发列表/状态刷新（本地化绑定后立刻刷新一次） ===
                    runCatching { setMemberNeedsRefresh(true) }
                    // If a QQ status refresh is already running, this only queues a rerun through
                    // qqStatusRerun.
                    refreshQqBindStatus(force = true)           // 单独强拉一次 QQ 绑定状态

                } catch (t: Throwable) {
                    // Cancellation is rethrown before classification, so it still unwinds through
                    // the outer finally instead of becoming a user message.
                    if (t is CancellationException) throw t
                    if (isNetworkUnreachable(t)) {
                        val msg = mapThrowableToUserMessage(t)
                        _ui.value = _ui.value.copy(qqLastError = msg)
                        return@withContext msg
                    }
                    if (isAuth401or403(t)) {
                        forceLogoutWithBackup("QQ 绑定认证失败")
                        val msg = "认证失败，请重新登录"
                        _ui.value = _ui.value.copy(qqLastError = msg)
                        return@withContext msg
                    } else {
                        val msg = mapThrowableToUserMessage(t)
                        _ui.value = _ui.value.copy(qqLastError = msg)
                        return@withContext msg
                    }
                }

                // Reached only after a successful bind; every failure path above has already
                // returned its message.
                return@withContext null
            } finally {
                _ui.value = _ui.value.copy(qqOpLoading = false)
                qqOpBusy.set(false)
            }
        }



    // Unbinds QQ from the current account; returns a user-facing message, or null on success.
    suspend fun unbindQq(): String? = withContext(Dispatchers.IO) {
        if (!qqOpBusy.compareAndSet(false, true)) return@withContext "QQ 操作进行中，请稍后"
        // Unlike the bind path, unbind errors go to the page-level error field, which clearNotice
        // clears, not to qqLastError.
        _ui.value = _ui.value.copy(qqOpLoading = true, error = null)
        try {
            try {
                val app = getApplication<Application>()
                val deviceId = DeviceId.get(app)
                val boot = maybeBootstrapByClockLead()
                if (boot != null) {
                    forceLogoutWithBackup(boot)
                    return@withContext boot
                }
                val token = runCatching { tokenStore.read() }.getOrNull()?.accessToken
                if (token.isNullOrBlank()) {
                    forceLogoutWithBackup("未登录或登录已失效")
                    return@withContext "未登录或登录已失效"
                }
                // The unbind request carries only the bearer token and the device id.
                val resp = CloudBaseService.member.unbindQq("Bearer $token", deviceId)
                if (!resp.ok) {
                    val msg = resp.message ?: "解绑失败"
                    _ui.value = _ui.value.copy(error = msg)
                    return@withContext msg
                }
                // Keeps the current app id and marks QQ unbound before the server re-check.
                BindingMemCache.updateQq(false, _ui.value.qqAppId)
                _ui.value = _ui.value.copy(
                    qqBound = false,
                    error = null
                )
                runCatching { setMemberNeedsRefresh(true) }
                // Same queue-or-start behavior as after a bind.
                refreshQqBindStatus(force = true)
                return@withContext null
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                if (isNetworkUnreachable(e)) {
                    val msg = mapThrowableToUserMessage(e)
                    _ui.value = _ui.value.copy(error = msg)
                    return@withContext msg
                }
                // Any error other than a network failure or a 401/403 HttpException is only shown;
                // the logout below runs just for an auth rejection.
                if (!isAuth401or403(e)) {
                    val msg = mapThrowableToUserMessage(e)
                    _ui.value = _ui.value.copy(error = msg)
                    return@withContext msg
                }
                forceLogoutWithBackup("QQ 解绑认证失败")
                val msg = "认证失败，请重新登录"
                _ui.value = _ui.value.copy(error = msg)
                return@withContext msg
            }
        } finally {
            _ui.value = _ui.value.copy(qqOpLoading = false)
            qqOpBusy.set(false)
        }
    }




    suspend fun unbindWechat(): String? = withContext(Dispatchers.IO) {
        // Shares wechatOpBusy with bindWechatWithCode, so an unbind started during a bind returns
        // the in-progress message at once.
        if (!wechatOpBusy.compareAndSet(false, true)) return@withContext "微信操作进行中，请稍后"
        _ui.update { it.copy(wechatOpLoading = true, wechatLastError = null) }

        try {
            val app = getApplication<Application>()
            val deviceId = DeviceId.get(app)

            val bootstrapErr = maybeBootstrapByClockLead()
            if (bootstrapErr != null) {
                forceLogoutWithBackup(bootstrapErr)
                return@withContext bootstrapErr
            }

            // orEmpty turns a missing token or a failed read into a blank string for the single
            // check below.
            val access = runCatching { tokenStore.read() }.getOrNull()?.accessToken.orEmpty()
            if (access.isBlank()) {
                val msg = "未登录或登录已失效"
                forceLogoutWithBackup(msg)
                return@withContext msg
            }

            val resp = CloudBaseService.member.unbindWechat(authorization = "Bearer $access", deviceId = deviceId)
            if (!resp.ok) {
                val msg = resp.message ?: "解绑失败"
                _ui.update { it.copy(wechatLastError = msg) }
                return@withContext msg
            }

            // update the in-memory binding cache right away
            BindingMemCache.updateWechat(false)
            _ui.update { it.copy(wechatBound = false, wechatLastError = null) }

            // mark member info for refresh; failures here are ignored
            runCatching { setMemberNeedsRefresh(true) }

            // re-check the binding status from the server
            refreshWechatBindStatus(force = true)

            return@withContext null
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Same classification as bindWechatWithCode: only an HTTP 401/403 forces a logout.
            val msg = if (isNetworkUnreachable(t)) {
                mapThrowableToUserMessage(t)
            } else if (isAuth401or403(t)) {
                forceLogoutWithBackup("微信解绑认证失败")
                "认证失败，请重新登录"
            } else {
                mapThrowableToUserMessage(t)
            }
            _ui.update { it.copy(wechatLastError = msg) }
            return@withContext msg
        } finally {
            _ui.update { it.copy(wechatOpLoading = false) }
            wechatOpBusy.set(false)
        }
    }




    /**
     * Stateless formatters that need no ViewModel instance.
     */
    companion object {

        /**
         * Returns the date as "yyyy-MM-dd", or the input unchanged if it cannot be parsed.
         */
        fun formatSubscriptionExpiryDisplay(dateStr: String?): String? {
            // Tries the patterns in order, parsing as UTC; DateFormat.parse accepts a matching
            // prefix, so the date-only pattern also takes longer strings the first two reject,
            // such as a timestamp with a numeric offset. The output formatter has no zone set, so
            // it uses the device default zone.
            if (dateStr.isNullOrEmpty()) return null
            val patterns = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd"
            )
            for (p in patterns) {
                try {
                    val fmt = SimpleDateFormat(p, Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                    // A null result or a thrown parse error both move on to the next pattern.
                    val date = fmt.parse(dateStr) ?: continue
                    return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
                } catch (_: Exception) {
                }
            }
            return dateStr
        }

        /**
         * Returns the date as "yyyy-MM-dd", or the first 10 chars of the input if it cannot be parsed.
         */
        fun formatLongDateDisplay(dateStr: String?): String? {
            // Parses exactly like formatSubscriptionExpiryDisplay; only the fallback differs,
            // cutting unparseable text to at most 10 characters.
            if (dateStr.isNullOrEmpty()) return null
            val patterns = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd"
            )
            for (p in patterns) {
                try {
                    val fmt = SimpleDateFormat(p, Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                    val date = fmt.parse(dateStr) ?: continue
                    return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
                } catch (_: Exception) {
                }
            }
            return dateStr.take(10)
        }
    }

    private fun getAppDataStore(): DataStore<Preferences> = (getApplication<Application>()).getAppDataStore()


    fun clearNotice() {
        // Clears only the page-level error and leaves requireRelogin as is; clearReloginFlag
        // handles that flag.
        _ui.value = _ui.value.copy(error = null)
    }

    /**
     * Rate-limited, sampled and de-duplicated logging under the "MemberDetailVM" tag.
     */
    private fun logMd(level: AppLog.Level, opts: AppLog.Opts, message: () -> String) {
        // The filters run in a fixed order and each can drop the line: global enable, level and
        // tag toggle, onceKey, everyNth, sampling, burst tokens, minimum interval, then duplicate
        // text. logLimited and the inline block in triggerVipRestore repeat this chain.
        val tag = "MemberDetailVM"
        val log = AppLog
        val cfg = log.cfg
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return
        val now = System.currentTimeMillis()
        // Without opts.key all lines of one level share a single throttle state, so one INFO line
        // here can use up tokens for every other INFO line logged under this tag.
        val key = opts.key ?: "$tag:${level.name}"
        // A new key starts with a full bucket and a window beginning now.
        val state = log.states.getOrPut(key) {
            AppLog.KeyState(
                tokens = AtomicInteger(cfg.burstAllow),
                windowStart = AtomicLong(now)
            )
        }
        // onceKeys is shared in AppLog: once a key has been added, later lines with that key are
        // dropped.
        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
        // Example: everyNth = 3 passes the 3rd, 6th and 9th call; values below 1 are treated as 1,
        // so every call passes.
        opts.everyNth?.let { if (state.counter.incrementAndGet() % max(1, it) != 0) return }
        val sample = opts.sample ?: cfg.sampling[level]
        // A rate outside 0..1 disables sampling; with 0.25 a line passes when the random draw is
        // at most 0.25, about one in four, and 1 lets every line through.
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) return
        // Token bucket per key, refilled all at once when the window has passed. Example:
        // burstAllow = 3 gives tokens 3→2→1→0 for three lines; the fourth reads 0, puts the token
        // back so the count stays at 0, and counts a suppression.
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // A line within the minimum interval of state.lastTs is only counted as suppressed and
        // nothing is emitted.
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            val msg = message()
            if (msg == log.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                log.emitWithState(level, tag, opts, now, state, key, msg)
            }
        } else {
            log.emitWithState(level, tag, opts, now, state, key, message())
        }
    }

    /**
     * Clears local auth data (keeping backed-up prefs), makes sure the token store is empty,
     * then emits [MemberUiEvent.RequireRelogin]. Returns false if tokens could not be cleared.
     */
    private suspend fun requireReloginAfterCleanup(reason: String, toastText: String): Boolean =
        withContext(Dispatchers.IO) {
            val app = getApplication<Application>()

            suspend fun isTokenStoreCleared(): Boolean {
                // A failed read or a null result counts as cleared; otherwise both the access
                // token and the refresh token must be blank.
                val tokens = runCatching { tokenStore.read() }.getOrNull() ?: return true
                return tokens.accessToken.isBlank() && tokens.refreshToken.isNullOrBlank()
            }

            runCatching {
                // BackupPref.entries names the preferences kept across the wipe; a failure here is
                // only logged, and the token clear below still runs.
                AuthCleanup.clearAllWithBackup(app, app.getAppDataStore(), BackupPref.entries.toSet())
                logMd(AppLog.Level.INFO, AppLog.Opts()) { "md_vm_force_logout_cleanup_ok" }
            }.onFailure { e ->
                logMd(AppLog.Level.WARN, AppLog.Opts(throwable = e)) { "md_vm_force_logout_cleanup_fail" }
            }
            // The token store is cleared directly as well, whether or not AuthCleanup already did
            // so.
            runCatching { tokenStore.clear() }

            // Re-check after a short delay; retry clearing once if tokens are still present.
            var cleared = isTokenStoreCleared()
            // Worst case: clear, check, wait 50 ms, check, clear again, wait 50 ms, final check,
            // which is two clears and about 100 ms of waiting.
            if (!cleared) {
                delay(50L)
                cleared = isTokenStoreCleared()
            }
            if (!cleared) {
                runCatching { tokenStore.clear() }
                delay(50L)
                cleared = isTokenStoreCleared()
            }

            // Even when tokens remain, the UI is switched to relogin with the reason, but no
            // RequireRelogin event is emitted and false is returned.
            if (!cleared) {
                logMd(AppLog.Level.WARN, AppLog.Opts()) { "md_vm_force_logout_token_bad" }
                _ui.value = _ui.value.copy(requireRelogin = true, error = reason, loading = false)
                return@withContext false
            }

            logMd(AppLog.Level.INFO, AppLog.Opts()) { "md_vm_force_logout_token_ok" }
            _ui.value = _ui.value.copy(requireRelogin = true, error = reason, loading = false)
            logMd(AppLog.Level.WARN, AppLog.Opts()) { "md_vm_require_relogin" }
            // Reached only after the token store reads as empty, so the event never goes out while
            // tokens are still stored.
            _events.emit(MemberUiEvent.RequireRelogin(reason, toastText))
            true
        }

    /**
     * Public entry to the same cleanup; the caller chooses the toast text and gets the cleared or
     * not-cleared result.
     */
    suspend fun localLogoutAndEmit(reason: String, toastText: String): Boolean =
        requireReloginAfterCleanup(reason, toastText)




    internal suspend fun forceLogoutWithBackup(reason: String) {
        // Uses a fixed toast text and ignores the Boolean result, so callers go on to return their
        // own message whether or not the tokens were cleared.
        requireReloginAfterCleanup(reason, "登录状态已失效，请重新登录")
    }

    /**
     * Only a Retrofit HttpException with code 401 or 403 counts; any other throwable yields null,
     * which is not in the set.
     */
    internal fun isAuth401or403(t: Throwable): Boolean =
        (t as? HttpException)?.code() in setOf(401, 403)

    /**
     * Falls back from identity nickname to member nickname, member username and preferred
     * username, skipping blank values; all blank or null gives "-".
     */
    internal fun pickNickname(snap: ProfileStore.Snapshot): String =
        snap.identity.nickname?.takeIf { it.isNotBlank() }
            ?: snap.member.nickname?.takeIf { it.isNotBlank() }
            ?: snap.member.username?.takeIf { it.isNotBlank() }
            ?: snap.identity.preferredUsername?.takeIf { it.isNotBlank() }
            ?: "-"

    /**
     * User id fallback order: preferred username, member username, token username, uid, then sub;
     * blank values are skipped and "-" is the last resort.
     */
    internal fun pickUserId(tokens: TokenStore.Tokens?, snap: ProfileStore.Snapshot): String =
        snap.identity.preferredUsername?.takeIf { it.isNotBlank() }
            ?: snap.member.username?.takeIf { it.isNotBlank() }
            ?: tokens?.username?.takeIf { it.isNotBlank() }
            ?: snap.identity.uid?.takeIf { it.isNotBlank() }
            ?: snap.identity.sub?.takeIf { it.isNotBlank() }
            ?: "-"

    /**
     * Prefers sub over uid, giving "-" when both are missing or blank.
     */
    internal fun pickSub(snap: ProfileStore.Snapshot): String =
        snap.identity.sub?.takeIf { it.isNotBlank() }
            ?: snap.identity.uid?.takeIf { it.isNotBlank() }
            ?: "-"

    private fun briefMeForLog(me: MeResp): String {
        // Each field tries top-level keys first and the nested user object last; email, phone and
        // preferred username also fall back to extractFromRaw.
        val sub = me.sub ?: me.user_id ?: me.uid ?: (me.user?.uid)
        val name = me.name ?: me.nickName ?: (me.user?.name) ?: "-"
        val picture = me.picture ?: me.avatarUrl ?: (me.user?.avatarUrl)
        val provider = (me.providers?.firstOrNull()?.name)
            ?: (me.providers?.firstOrNull()?.type)
            ?: me.provider_type
            ?: me.loginType
            ?: (me.user?.provider)
        val email = (me.email) ?: extractFromRaw("email", me)
        val phone = (me.phone_number) ?: extractFromRaw("phone_number", me)
        val preferred = me.preferred_username ?: extractFromRaw("preferred_username", me) ?: "-"

        // Builds a single log line with sub shortened, email and phone masked and the avatar cut
        // to 32 characters, so full identifiers stay out of logs.
        return "sub=${shorten(sub)}, name=${name}, preferred=${preferred}, email=${maskEmail(email)}, phone=${maskPhone(phone)}, avatar=${picture?.take(32) ?: "-"}, provider=${provider ?: "-"}"
    }

    private fun extractFromRaw(key: String, me: MeResp): String? {
        return try {
            // Round-trips the response through Gson into a JSONObject, so alternate keys such as
            // mobile, phone and username can be looked up by name; any failure yields null.
            val json = Gson().toJson(me)
            val obj = JSONObject(json)
            when (key) {
                "email" -> obj.optString("email").takeIf { it.isNotBlank() }
                "phone_number" -> (obj.optString("phone_number").takeIf { it.isNotBlank() } ?: obj.optString("mobile").takeIf { it.isNotBlank() } ?: obj.optString("phone"))?.takeIf { it.isNotBlank() }
                "preferred_username" -> (obj.optString("preferred_username").takeIf { it.isNotBlank() } ?: obj.optString("username"))?.takeIf { it.isNotBlank() }
                else -> null
            }
        } catch (_: Throwable) { null }
    }

    private fun shorten(s: String?): String {
        if (s.isNullOrBlank()) return "-"
        // Example: a 20-character id becomes its first 6 characters, an ellipsis and its last 6;
        // ids of up to 12 characters are kept whole.
        return if (s.length <= 12) s else (s.take(6) + "…" + s.takeLast(6))
    }

    private fun maskEmail(e: String?): String {
        if (e.isNullOrBlank() || !e.contains("@")) return "-"
        val idx = e.indexOf("@")
        val u = e.substring(0, idx)
        val d = e.substring(idx)
        // Shows the first two characters of the local part, or just one when it has at most two,
        // then *** and everything from the @ on; a five-letter local part keeps its first two
        // letters.
        val shown = if (u.length <= 2) u.first().toString() else u.take(2)
        return shown + "***" + d
    }

    internal fun maskPhone(p: String?): String {
        if (p.isNullOrBlank()) return "-"
        // Only digits are kept, and a 0086, 086 or 86 prefix is dropped when the number has more
        // than 11 digits. Example: 86 followed by 11 digits (13 in all) loses the 86, leaving the
        // 11-digit number.
        val digits = p.filter { it.isDigit() }.let {
            when {
                it.startsWith("0086") && it.length > 11 -> it.substring(4)
                it.startsWith("086") && it.length > 11 -> it.substring(3)
                it.startsWith("86") && it.length > 11 -> it.substring(2)
                else -> it
            }
        }
        // The first two branches give the same shape: first 3 digits, ****, last 4. With 8 digits
        // the kept parts overlap, so 12345678 becomes 123****5678, and 7 or fewer digits fall to
        // the branch below.
        return when {
            digits.length >= 11 -> digits.substring(0, 3) + "****" + digits.takeLast(4)
            digits.length > 7 -> digits.substring(0, 3) + "****" + digits.takeLast(4)
            // With 7 or fewer digits only the last four, or fewer, are shown.
            digits.isNotEmpty() -> "****" + digits.takeLast(4)
            else -> "-"
        }
    }

    /**
     * A missing or blank versionName, or any lookup failure, reports "0.0.0".
     */
    private fun appVersionName(): String {
        return try {
            val application = getApplication<Application>()
            val versionName = application.packageManager.getPackageInfo(application.packageName, 0).versionName
            (versionName ?: "").ifBlank { "0.0.0" }
        } catch (_: Throwable) {
            "0.0.0"
        }
    }

    /*
     * 构造状态展示与翻译的工具方法
     * 作用：
     *  - mapVip：根据 level 与到期时间统一映射人类可读标题与到期文案。
     *  - isNetworkUnreachable：区分“离线/超时/证书失败”。
     *  - isAuth401or403：判断远端是否返回鉴权失败（401/403）。
     *  - maskEmail/maskPhone/shorten：生成脱敏后的展示文本；appVersionName：读取应用版本名。
     *  - msToDateCN：把毫秒时间戳转成本地可读日期字符串，用于 VIP 到期文案。
     *  - decodeJwtClaims：解析访问令牌 claims。
     */
    internal fun mapVip(level: Int?, endMs: Long?): Pair<String, String> {
        // Example: level 0 with endMs an hour ahead gets the temporary-VIP title and an expiry
        // line, while the same level with endMs in the past or null gets the regular-member title
        // and a dash. Levels 1 and 2 share the paid-subscription title, 9 is permanent, and null
        // or any other value get distinct unknown-error titles.
        val now = System.currentTimeMillis()
        val hasEffectiveVip = (level == 0 && endMs != null && endMs > now)
        val title = when {
            level == null -> "未知错误(-10)"
            hasEffectiveVip -> "临时VIP会员"
            level == 0 -> "普通会员"
            level == 1 || level == 2 -> "付费订阅"
            level == 9 -> "永久会员"
            else -> "未知错误(-11)"
        }
        // An expiry date is shown only for an effective temporary VIP or for levels 1 and 2; a
        // paid level without endMs still gets the dash.
        val expire = if (hasEffectiveVip || (level == 1 || level == 2)) {
            endMs?.let { "订阅到期时间：" + msToDateCN(it) } ?: "订阅到期时间：-"
        } else "订阅到期时间：-"
        return title to expire
    }

    private fun msToDateCN(ms: Long): String {
        // Always formatted in the Asia/Shanghai zone, whatever the device zone, so one timestamp
        // shows the same calendar day on every device.
        val sdf = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
        sdf.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return sdf.format(Date(ms))
    }

    /**
     * Decodes only the payload, the second dot-separated segment, without checking the signature;
     * values are stored with toString, so numbers come back as text and nested objects as JSON
     * text, and JSON nulls are left out.
     */
    private fun decodeJwtClaims(jwt: String?): Map<String, String> {
        if (jwt.isNullOrBlank()) return emptyMap()
        return try {
            val parts = jwt.split(".")
            if (parts.size < 2) return emptyMap()
            val payload = parts[1]
            // java.util.Base64 is used from API 26 on; older devices use android.util.Base64 with
            // URL-safe, no-padding and no-wrap flags. Any decode or parse failure returns an empty
            // map.
            val b64 = if (Build.VERSION.SDK_INT >= 26) Base64.getUrlDecoder().decode(payload) else android.util.Base64.decode(payload, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)
            val text = String(b64, Charsets.UTF_8)
            val json = JSONObject(text)
            val map = mutableMapOf<String, String>()
            json.keys().forEach { k ->
                val v = json.opt(k)
                if (v != null && v != JSONObject.NULL) {
                    map[k] = v.toString()
                }
            }
            map
        } catch (_: Throwable) {
            emptyMap()
        }
    }



    suspend fun triggerVipRestore() {
        val ctx = getApplication<Application>()
        try {
            // The Boolean from maybeRestoreByVip picks the ok or skip log line; an exception from
            // it goes to the catch, which rethrows cancellation and otherwise logs a fixed failure
            // line.
            val restored = VipRestoreGuard.maybeRestoreByVip(ctx, ctx.getAppDataStore())
            val log = AppLog
            val message = { if (restored) "md_vm_vip_restore_ok" else "md_vm_vip_restore_skip" }
            val level = AppLog.Level.INFO
            val opts = AppLog.Opts()
            val cfg = log.cfg
            // Rate-limited, sampled and de-duplicated emission
            run emit@{
                if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
                    !cfg.toggleProvider.enabled("MemberDetailVM", level)
                ) return@emit
                val now = System.currentTimeMillis()
                val key = opts.key ?: "MemberDetailVM:${level.name}"
                val state = log.states.getOrPut(key) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                val onceKey = opts.onceKey
                if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@emit
                val everyNth = opts.everyNth
                if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@emit
                val sample = opts.sample ?: cfg.sampling[level]
                if (sample != null && sample in 0.0..1.0 &&
                    ThreadLocalRandom.current().nextDouble() > sample
                ) return@emit
                if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                    if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                        state.windowStart.set(now)
                        state.tokens.set(cfg.burstAllow)
                    }
                    if (state.tokens.getAndDecrement() <= 0) {
                        state.tokens.incrementAndGet()
                        state.suppressed.incrementAndGet()
                        return@emit
                    }
                }
                val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                    state.suppressed.incrementAndGet()
                } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                    val msg = message()
                    if (msg == log.lastMsgMap[key]) {
                        state.suppressed.incrementAndGet()
                    } else {
                        log.emitWithState(level, "MemberDetailVM", opts, now, state, key, msg)
                    }
                } else {
                    log.emitWithState(level, "MemberDetailVM", opts, now, state, key, message())
                }
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so the caller's coroutine still stops; other failures are
            // swallowed after logging.
            if (t is CancellationException) throw t
            val log = AppLog
            val opts = AppLog.Opts(throwable = t)
            val level = AppLog.Level.WARN
            val cfg = log.cfg
            if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
                !cfg.toggleProvider.enabled("MemberDetailVM", level)
            ) return
            val now = System.currentTimeMillis()
            val key = opts.key ?: "MemberDetailVM:${level.name}"
            val state = log.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
            val everyNth = opts.everyNth
            if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return
            val sample = opts.sample ?: cfg.sampling[level]
            if (sample != null && sample in 0.0..1.0 &&
                ThreadLocalRandom.current().nextDouble() > sample
            ) return
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(now)
                    state.tokens.set(cfg.burstAllow)
                }
                if (state.tokens.getAndDecrement() <= 0) {
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return
                }
            }
            val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                state.suppressed.incrementAndGet()
            } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                // The failure text is a constant, so the dedup window suppresses repeats of this
                // exact line for the key.
                if ("md_vm_vip_restore_fail" == log.lastMsgMap[key]) {
                    state.suppressed.incrementAndGet()
                } else {
                    log.emitWithState(level, "MemberDetailVM", opts, now, state, key, "md_vm_vip_restore_fail")
                }
            } else {
                log.emitWithState(level, "MemberDetailVM", opts, now, state, key, "md_vm_vip_restore_fail")
            }
        }
    }

    private suspend fun fetchTrustedEpochMsOrNull(): Long? {
        val ctx = getApplication<Application>()
        // Returns null when TrustedTime.refreshOnly throws.
        return runCatching { TrustedTime.refreshOnly(ctx) }.getOrNull()
    }

    fun clearReloginFlag(clearError: Boolean = true) {
        val cur = _ui.value
        // Returns early when nothing would change. Example: requireRelogin false, error set and
        // clearError false leave the state untouched.
        if (!cur.requireRelogin && !(clearError && cur.error != null)) return

        _ui.value = cur.copy(
            requireRelogin = false,
            error = if (clearError) null else cur.error
        )
    }

    // Runs the pre-show bootstrap when trusted time is more than the threshold ahead of the last stored trusted wall clock.
    suspend fun maybeBootstrapByClockLead(): String? = withContext(Dispatchers.IO) {
        val ctx = getApplication<Application>()

        // Two hours: 2 × 60 × 60 × 1000 = 7,200,000 ms.
        val thresholdMs = 2L * 60L * 60L * 1000L

        val last = runCatching {
            val prefs = ctx.getAppDataStore().data.first()
            // Any DataStore read failure yields null and so skips the check.
            prefs[PrefKeys.LAST_TRUSTED_WALLCLOCK_SEC]
        }.getOrNull()

        val nowTrusted = runCatching { TrustedTime.refreshOnly(ctx) }.getOrNull()

        // Both values are needed; without either one the check is skipped and the caller
        // continues.
        if (last == null || nowTrusted == null) return@withContext null

        // The stored value is in seconds. Example: stored 1,000 s → 1,000,000 ms; a trusted now of
        // 8,300,000 ms gives a delta of 7,300,000 > 7,200,000, so the bootstrap runs, while a
        // delta of exactly the threshold does not.
        val lastMs = last * 1000L
        val deltaMs = nowTrusted - lastMs
        if (deltaMs <= thresholdMs) return@withContext null

        // Ok maps to null; both ForceLogout and Error map to their text, and the account actions
        // log the user out on any returned text.
        when (val r = MemberPreShowBootstrap.run(ctx)) {
            is MemberPreShowBootstrap.Result.Ok -> null
            is MemberPreShowBootstrap.Result.ForceLogout -> r.reason
            is MemberPreShowBootstrap.Result.Error -> r.message
        }
    }




    /** Returns null on success, otherwise a message to show to the user. */
    suspend fun updateNickname(newNicknameRaw: String): String? = withContext(Dispatchers.IO) {
        val app = getApplication<Application>()
        val deviceId = DeviceId.get(app)
        // The name is trimmed and a blank one is rejected before the clock check or the token
        // read, so empty input never reaches the server or the session.
        val newName = newNicknameRaw.trim()
        if (newName.isBlank()) return@withContext "昵称不能为空"

        AppLog.i("MemberDetailVM") { "md_vm_nick_begin" }

        val bootErr = maybeBootstrapByClockLead()
        if (bootErr != null) {
            forceLogoutWithBackup(bootErr)
            return@withContext bootErr
        }
        val t = runCatching { tokenStore.read() }.getOrNull()
        // After this check t is non-null with a non-blank access token, which the later t!!
        // depends on.
        if (t?.accessToken.isNullOrBlank()) {
            forceLogoutWithBackup("未登录或登录已失效")
            return@withContext "未登录或登录已失效"
        }

        try {
            val api = CloudBaseService.member
            // The target id falls back from profile sub to profile uid to the token's sub.
            val subToUse = profileStore.readNow().identity.sub ?: profileStore.readNow().identity.uid ?: (t?.sub)
            val resp = api.editUserBasic(
                body = EditUserBasicReq(userId = subToUse, nickname = newName),
                deviceId = deviceId,
                authorization = "Bearer ${t!!.accessToken}"
            )
            // editUserBasic returns a Response here, so HTTP errors arrive as a status code rather
            // than an exception; 401/403 logs out, and other codes go through
            // mapServerErrorToUserMessage with the error body.
            if (!resp.isSuccessful) {
                val code = resp.code()
                if (code == 401 || code == 403) {
                    AppLog.w("MemberDetailVM") { "md_vm_nick_auth_fail" }
                    forceLogoutWithBackup("修改昵称认证失败")
                    return@withContext "认证失败，请重新登录"
                }
                AppLog.w("MemberDetailVM") { "md_vm_nick_http_fail" }
                val errMsg = mapServerErrorToUserMessage(code, resp.errorBody()?.string())
                return@withContext errMsg
            }
            // After a successful edit, local updates run in this order: profile cache, persisted
            // display name, a best-effort server refresh, the UI, then the needs-refresh flag.
            profileStore.mergeMember(nickname = newName)
            persistDisplayName(newName)
            val token = "Bearer ${t.accessToken}"
            // The refresh result is ignored; a failure there does not undo the edit.
            runCatching { CloudBaseService.member.refreshUser(authHeader = token, deviceId = deviceId, body = emptyMap()) }
            _ui.value = _ui.value.copy(nickname = newName, displayName = newName)
            runCatching { setMemberNeedsRefresh(true) }
            AppLog.i("MemberDetailVM") { "md_vm_nick_ok" }
            return@withContext null
        } catch (e: Throwable) {
            // Only auth failures force a logout; everything else is reported as a normal error.
            if (isNetworkUnreachable(e) || !isAuth401or403(e)) {
                AppLog.w("MemberDetailVM", throwable = e) { "md_vm_nick_net_fail" }
                return@withContext mapThrowableToUserMessage(e)
            }
            AppLog.w("MemberDetailVM", throwable = e) { "md_vm_nick_auth_fail_2" }
            forceLogoutWithBackup("修改昵称认证失败")
            return@withContext "认证失败，请重新登录"
        }
    }



    // ===============================
    // 邮箱绑定流程
    // 步骤：时钟自检 → 检查登录 → 检查邮箱是否占用 → 发送验证码
    // ===============================
    suspend fun startEmailRebind(newEmailRaw: String): String? = withContext(Dispatchers.IO) {
        val context = getApplication<Application>()
        val did = com.dormerex.NewTuner.core.DeviceId.get(context)
        val email = newEmailRaw.trim()
        if (email.isBlank()) return@withContext "邮箱不能为空"
        // Format is checked with the platform's EMAIL_ADDRESS pattern before any clock check or
        // token read, so malformed input costs no network call.
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) return@withContext "邮箱格式不正确"
        apiLogI("md_vm_mail_begin")
        // 本地时钟领先时，绑定邮箱动作时快速自检：是否应 bootstrap，若需要立即本地兜底
        val fix = maybeBootstrapByClockLead()
        if(fix != null) {
            forceLogoutWithBackup(fix)
            return@withContext fix
        }
        // The token is only checked here; the code request below is sent with the device id, not
        // the access token.
        val token = try { tokenStore.read()?.accessToken } catch (_: Throwable) { null }
        if (token.isNullOrBlank()) {
            // 未登录或已失效：视为需要重新登录
            forceLogoutWithBackup("未登录或登录已失效")
            return@withContext "未登录或登录已失效"
        }
        try {
            // Only an explicit exist = true stops the flow.
            val existition = CloudBaseService.member.checkIfUserExist(email)
            if(existition.exist) {
                return@withContext "该邮箱已被占用"
            }
        } catch (e: Throwable) {
            // 其他失败不阻断，由后续 sendVerification 再给出提示
        }
        try {
            // target "ANY" is sent for both email and phone code requests.
            val resp = CloudBaseService.member.sendVerification(
                SendCodeReq(
                    email = email,
                    target = "ANY"
                ),
                did
            )
            // 保存邮箱与 verification_id
            pendingEmail = email
            // Both pending fields are written only after sendVerification returns, so a failed
            // send leaves any earlier pending pair untouched.
            pendingEmailVerificationId = resp.verification_id
            apiLogI("md_vm_mail_code_sent")
            return@withContext null // 成功，表示无错误
        } catch (e: Throwable) {
            // 网络不可达或非 401/403：仅提示错误；否则视为认证失败并强制重新登录
            if (isNetworkUnreachable(e) || !isAuth401or403(e)) {
                apiLogW("md_vm_mail_send_fail", ex = e)
                val msg = mapThrowableToUserMessage(e)
                return@withContext msg
            }
            apiLogW("md_vm_mail_auth_fail", ex = e)
            forceLogoutWithBackup("发送验证码认证失败")
            return@withContext "认证失败，请重新登录"
        }
    }


    /**
     * Thin wrappers over logLimited with a fixed message; the WARN variant attaches the throwable.
     */
    private fun apiLogI(msg: String) = logLimited(AppLog.Level.INFO, AppLog.Opts(), msg)

    private fun apiLogW(msg: String, ex: Throwable) =
        logLimited(AppLog.Level.WARN, AppLog.Opts(throwable = ex), msg)

    // 带频控的日志：onceKey、everyNth、采样、突发令牌、最小间隔、去重依次过滤后才输出
    private fun logLimited(level: AppLog.Level, opts: AppLog.Opts, msg: String) {
        val log = AppLog
        val cfg = log.cfg
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("MemberDetailVM", level)) return
        val now = System.currentTimeMillis()
        val key = opts.key ?: "MemberDetailVM:${level.name}"
        val states = log.states
        // putIfAbsent keeps a state stored in the meantime instead of replacing it, and that
        // stored state is the one used.
        val state = states[key] ?: AppLog.KeyState(
            tokens = AtomicInteger(cfg.burstAllow),
            windowStart = AtomicLong(now),
        ).let { states.putIfAbsent(key, it) ?: it }
        opts.onceKey?.let { if (!log.onceKeys.add(it)) return }
        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return }
        val sample = opts.sample ?: cfg.sampling[level]
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // Unlike logMd, each suppression here returns at once, and the dedup compare uses the
        // ready-made msg string.
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
            return
        }
        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            if (msg == log.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
                return
            }
            log.emitWithState(level, "MemberDetailVM", opts, now, state, key, msg)
            return
        }
        log.emitWithState(level, "MemberDetailVM", opts, now, state, key, msg)
    }




    // —— 工具：是否网络不可达 —— //
    fun isNetworkUnreachable(t: Throwable?): Boolean =
        t is java.net.UnknownHostException ||
                t is java.net.ConnectException ||
                t is java.net.NoRouteToHostException ||
                t is java.net.SocketTimeoutException ||
                t is java.io.IOException


    /** 确认更换邮箱；成功返回 null，否则返回提示文案 */
    suspend fun confirmEmailRebind(codeRaw: String): String? = withContext(Dispatchers.IO) {

        // The code is only trimmed before being sent to verify.
        val dev = DeviceId.get(getApplication())
        val k = codeRaw.trim()

        AppLog.i("MemberDetailVM") { "md_vm_mail_confirm_begin" }

        val bootstrapError = maybeBootstrapByClockLead()
        if (bootstrapError != null) {
            forceLogoutWithBackup(bootstrapError)
            return@withContext bootstrapError
        }

        val accessToken = runCatching { tokenStore.read() }.getOrNull()?.accessToken
        if (accessToken.isNullOrBlank()) {
            forceLogoutWithBackup("未登录或登录已失效")
            return@withContext "未登录或登录已失效"
        }
        // Both pending values come from startEmailRebind, and these checks run only after the
        // clock check and the token read.
        val verifyId = pendingEmailVerificationId ?: return@withContext "请先获取验证码"
        val newEmail = pendingEmail ?: return@withContext "请先输入新邮箱"

        // The return value of verify is not inspected; only an exception from it stops the flow
        // before the email edit.
        try {
            // 校验邮箱验证码
            CloudBaseService.member.verify(
                VerifyReq(verification_id = verifyId, verification_code = k),
                deviceId = dev
            )

            // 提交修改邮箱
            val resp = CloudBaseService.member.editUserBasic(
                body = EditUserBasicReq(email = newEmail),
                deviceId = dev,
                authorization = "Bearer $accessToken"
            )

            // HTTP errors arrive in the Response, with the same split as updateNickname: 401/403
            // logs out, other codes are mapped from the error body.
            if (!resp.isSuccessful) {
                val code = resp.code()
                if (code == 401 || code == 403) {
                    AppLog.w("MemberDetailVM") { "md_vm_mail_confirm_auth_fail" }
                    forceLogoutWithBackup("修改邮箱认证失败")
                    return@withContext "认证失败，请重新登录"
                }
                AppLog.w("MemberDetailVM") { "md_vm_mail_confirm_http_fail" }
                return@withContext mapServerErrorToUserMessage(code, resp.errorBody()?.string())
            }

            // ✅ 更新本地缓存
            profileStore.mergeMember(email = newEmail)

            // ✅ 刷新用户信息（失败忽略）
            runCatching {
                CloudBaseService.member.refreshUser(
                    authHeader = "Bearer $accessToken",
                    deviceId = dev,
                    body = emptyMap()
                )
            }

            // ✅ 更新 UI 状态
            _ui.value = _ui.value.copy(email = newEmail)
            // Cleared only after a successful edit, so after a wrong code or a failed edit the
            // user can enter another code for the same verification id.
            pendingEmail = null
            pendingEmailVerificationId = null

            // ✅ 标记会员信息需要刷新
            runCatching { setMemberNeedsRefresh(true) }

            AppLog.i("MemberDetailVM") { "md_vm_mail_confirm_ok" }
            null
        } catch (e: Throwable) {
            if (isNetworkUnreachable(e) || !isAuth401or403(e)) {
                AppLog.w("MemberDetailVM", e) { "md_vm_mail_confirm_fail" }
                return@withContext mapThrowableToUserMessage(e)
            }
            AppLog.w("MemberDetailVM", e) { "md_vm_mail_confirm_auth_fail_2" }
            forceLogoutWithBackup("修改邮箱认证失败")
            "认证失败，请重新登录"
        }
    }




    /**
     * 第1步：发送验证码
     */
    suspend fun startPhoneRebind(newPhoneRaw: String): String? = withContext(Dispatchers.IO) {
        val ctx = getApplication<Application>()
        val did = DeviceId.get(ctx)
        // Blank input is rejected before the clock check; a malformed number is caught only after
        // it.
        val input = newPhoneRaw.trim()
        if (input.isBlank()) return@withContext "手机号不能为空"
        AppLog.i("MemberDetailVM") { "md_vm_phone_begin" }
        // 时间守卫：返回提示时强制登出
        maybeBootstrapByClockLead()?.let { msg ->
            forceLogoutWithBackup(msg)
            return@withContext msg
        }

        // parseContactId must return a Phone, and any other result is rejected; unlike the email
        // format check, this parse runs after the clock check.
        val e164 = (parseContactId(input) as? ContactId.Phone)?.e164
            ?: return@withContext "请填写正确的手机号"

        val token = try { tokenStore.read()?.accessToken } catch (_: Throwable) { null }
        if (token.isNullOrBlank()) {
            forceLogoutWithBackup("未登录或登录已失效")
            return@withContext "未登录或登录已失效"
        }

        // 兜底校验：可用性探测
        try {
            // The existence check and the code request both use toCloudbasePhoneNumber(e164), so
            // they send the number in the same format.
            val resp = CloudBaseService.member.checkIfUserExist(
                toCloudbasePhoneNumber(e164),
            )
            if (resp.exist) return@withContext "该手机号已被占用"
        } catch (_: Throwable) { /* ignore */ }

        try {
            val sendResp = CloudBaseService.member.sendVerification(
                SendCodeReq(
                    phone_number = toCloudbasePhoneNumber(e164),
                    target = "ANY",
                ),
                did,
            )
            // Stored only after the code was sent, as in the email flow; the E.164 form is kept
            // and converted again in confirmPhoneRebind.
            pendingPhoneE164 = e164
            pendingPhoneVerificationId = sendResp.verification_id
            AppLog.i("MemberDetailVM") { "md_vm_phone_code_sent" }
            return@withContext null // 下一步输入验证码
        } catch (t: Throwable) {
            // 网络类或非认证错误：仅提示，不强退登录
            if (isNetworkUnreachable(t) || !isAuth401or403(t)) {
                AppLog.w("MemberDetailVM", throwable = t) { "md_vm_phone_send_fail" }
                return@withContext mapThrowableToUserMessage(t)
            }
            // 认证失败
            AppLog.w("MemberDetailVM", throwable = t) { "md_vm_phone_auth_fail" }
            forceLogoutWithBackup("发送验证码认证失败")
            return@withContext "认证失败，请重新登录"
        }
    }




    suspend fun confirmPhoneRebind(codeRaw: String): String? = withContext(Dispatchers.IO) {
        val tag = "MemberDetailVM"
        val ctx = getApplication<Application>()
        val deviceId = DeviceId.get(ctx)
        val code = codeRaw.trim()
        AppLog.i(tag) { "md_vm_phone_confirm_begin" }

        // ✅ Clock-lead：检测返回错误信息时，强制退出登录并返回该信息
        run {
            val bootstrapErr = maybeBootstrapByClockLead()
            if (bootstrapErr != null) {
                forceLogoutWithBackup(bootstrapErr)
                return@withContext bootstrapErr
            }
        }

        val toks = runCatching { tokenStore.read() }.getOrNull()
        val accessToken = toks?.accessToken
        if (accessToken.isNullOrBlank()) {
            val m = "未登录或登录已失效"
            forceLogoutWithBackup(m)
            return@withContext m
        }

        // Pending values are checked after the clock check and the token read, so a missing code
        // request still runs those steps first.
        val verificationId = pendingPhoneVerificationId
            ?: return@withContext "请先获取验证码"
        val phoneE164 = pendingPhoneE164
            ?: return@withContext "请先输入新手机号"

        try {
            val member = CloudBaseService.member
            member.verify(
                VerifyReq(verification_id = verificationId, verification_code = code),
                deviceId = deviceId
            )

            val resp = member.editUserBasic(
                body = EditUserBasicReq(
                    phone = toCloudbasePhoneNumber(phoneE164),
                ),
                deviceId = deviceId,
                authorization = "Bearer $accessToken",
            )
            if (!resp.isSuccessful) {
                val code = resp.code()
                if (code == 401 || code == 403) {
                    AppLog.w(tag) { "md_vm_phone_confirm_auth_fail" }
                    forceLogoutWithBackup("修改手机号认证失败")
                    return@withContext "认证失败，请重新登录"
                }
                AppLog.w(tag) { "md_vm_phone_confirm_http_fail" }
                val bodyText = resp.errorBody()?.string()
                return@withContext mapServerErrorToUserMessage(code, bodyText)
            }

            // The profile cache stores the full E.164 number, while the UI below gets the masked
            // form from maskPhone.
            profileStore.mergeMember(
                phone = phoneE164
            )

            // ✅ 改绑成功后同步云端 profile，失败不影响结果
            runCatching {
                member.refreshUser("Bearer $accessToken", deviceId = deviceId, body = emptyMap())
            }

            _ui.value = _ui.value.copy(
                phone = maskPhone(phoneE164),
            )

            // As in the email flow, the pending pair is cleared only on success.
            pendingPhoneE164 = null
            pendingPhoneVerificationId = null
            runCatching { setMemberNeedsRefresh(true) }
            AppLog.i(tag) { "md_vm_phone_confirm_ok" }
            null
        } catch (t: Throwable) {
            // Network errors and other non-auth errors go to the same message mapper; only a
            // 401/403 HttpException logs out.
            if (isNetworkUnreachable(t)) {
                AppLog.w(tag, t) { "md_vm_phone_confirm_fail" }
                return@withContext mapThrowableToUserMessage(t)
            }
            // 典型：401/403 或 认证失败，直接退出登录
            if (isAuth401or403(t)) {
                AppLog.w(tag, t) { "md_vm_phone_confirm_auth_fail_2" }
                forceLogoutWithBackup("修改手机号认证失败")
                return@withContext "认证失败，请重新登录"
            }
            AppLog.w(tag, t) { "md_vm_phone_confirm_fail" }
            return@withContext mapThrowableToUserMessage(t)
        }
    }

    // A missing flag counts as "needs refresh".
    suspend fun getMemberNeedsRefresh(): Boolean = app.getAppDataStore().data.first()[PrefKeys.MEMBER_DETAIL_NEEDS_REFRESH]?.let { it == 1 } ?: true

    /**
     * Written as 1 or 0; getMemberNeedsRefresh reads a missing key as true and any stored value
     * other than 1 as false.
     */
    suspend fun setMemberNeedsRefresh(need: Boolean) {
        app.getAppDataStore().edit { it[PrefKeys.MEMBER_DETAIL_NEEDS_REFRESH] = if (need) 1 else 0 }
    }

    /**
     * Blank text, or text that is not a JSON object, gives null, which sends
     * mapServerErrorToUserMessage straight to its body scan and HTTP fallback.
     */
    private fun parseObjOrNull(text: String?): JSONObject? = text?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * Last resort of mapServerErrorToUserMessage when the body yields nothing; 501 has its own
     * text, 500/502/503/504 share one, and unlisted codes get a generic retry text.
     */
    private fun defaultMsgByHttp(code: Int): String = when (code) {
        400 -> "请求有误，请检查后重试"
        401 -> "登录已过期，请重新登录"
        403 -> "当前账号无权限执行该操作"
        404 -> "服务不可用，请稍后重试"
        409 -> "请求冲突，请稍后重试"
        429 -> "操作太频繁，请稍后再试"
        501 -> "服务暂不可用，请稍后再试"
        500, 502, 503, 504 -> "服务器繁忙，请稍后再试"
        else -> "操作失败，请稍后重试"
    }

    // Drops trailing "%!(EXTRA" formatting noise and a leading "rpc error:" prefix,
    // appending the "desc = ..." detail when one is present and not already kept.
    private fun sanitizeServerMessage(raw: String?): String? {
        // Example: "rpc error: code = InvalidArgument desc = code expired" finds desc "code
        // expired", which pure already contains, so only the prefix is removed, giving "code =
        // InvalidArgument desc = code expired".
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) return null
        var pure = text.substringBefore("%!(EXTRA").trim()
        val descMatch = Regex("desc\\s*=\\s*([^\\)\\n\\r]+)").find(text)
        val desc = descMatch?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        // Order is pure plus desc (pure alone when it already holds desc), then desc alone, then the
        // untrimmed original text when both are blank.
        if (!desc.isNullOrBlank() && pure.isNotBlank()) { if (!pure.contains(desc)) pure = "$pure $desc" } else if (!desc.isNullOrBlank()) pure = desc else if (pure.isBlank()) pure = text
        pure = pure.removePrefix("rpc error:").trim()
        return pure.ifBlank { null }
    }

    private fun mapInvalidArgumentToUserMessage(message: String): String? {
        // Checks run in order and the first hit wins; the expiry and wrong-code texts also need a
        // verification context word. Null means no known pattern, and the caller then shows the
        // text itself.
        val m = message.trim()
        val lower = m.lowercase(Locale.ROOT)
        val hasVerificationContext = m.contains("验证码") || lower.contains("verification") || lower.contains("sms") || lower.contains("otp")
        if (hasVerificationContext && (m.contains("过期") || lower.contains("expired") || lower.contains("expires") || lower.contains("timeout"))) return "验证码已过期，请重新获取"
        if (hasVerificationContext && (m.contains("验证码错误") || m.contains("无效的验证码") || lower.contains("invalid_verification_code") || lower.contains("code does not match") || lower.contains("does not match the id") || lower.contains("wrong code"))) return "验证码错误，请重新输入"
        if (lower.contains("appid") && (lower.contains("missing") || m.contains("缺少"))) return "应用配置异常，请更新到最新版本或重装后重试"
        if (lower.contains("requireskewok") || lower.contains("time_skew") || lower.contains("clock skew") || lower.contains("skew")) return "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"
        if (lower.contains("access_token") && (lower.contains("missing") || lower.contains("invalid") || lower.contains("expired"))) return "登录已过期，请重新登录"
        return null
    }




    /**
     * Resolution order: the top-level code table, then error/error_code against a second table,
     * then the error description, then the top-level message, then a keyword scan of the raw body,
     * and finally the HTTP-status default. Example: {"code":"CODE_EXPIRED"} stops at the first
     * table; a plain-text body with no known keyword and status 429 ends at the rate-limit
     * default.
     */
    private fun mapServerErrorToUserMessage(httpCode: Int, bodyText: String?): String {
        val body = bodyText?.trim().orEmpty()
        val obj = parseObjOrNull(bodyText)

        val serverCode = obj?.optNullableString("code")?.takeIf { it.isNotBlank() }
        val serverMsgRaw = obj?.optNullableString("message")?.takeIf { it.isNotBlank() }
        // Falls back to the unsanitized message when sanitizing leaves nothing.
        val serverMsg = sanitizeServerMessage(serverMsgRaw) ?: serverMsgRaw

        when (serverCode) {
            "INVALID_VERIFICATION_CODE" -> return "验证码错误，请重新输入"
            "CODE_NOT_MATCH" -> return "验证码错误，请重新输入"
            "CODE_EXPIRED" -> return "验证码已过期，请重新获取"
            "VERIFICATION_CODE_EXPIRED" -> return "验证码已过期，请重新获取"
            "RATE_LIMIT" -> return "操作太频繁，请稍后再试"
            "TOO_MANY_REQUESTS" -> return "操作太频繁，请稍后再试"
            "NO_AUTH" -> return "登录已过期，请重新登录"
            "MISSING_ACCESS_TOKEN" -> return "登录已过期，请重新登录"
            "UNAUTHORIZED" -> return "登录已过期，请重新登录"

            "MISSING_APP_ID" -> return "应用配置异常，请更新到最新版本或重装后重试"
            "INVALID_APP_ID" -> return "应用配置异常，请更新到最新版本或重装后重试"

            "MISSING_DEVICE_ID" -> return "设备信息缺失，请重启 App 后重试"

            "REQUIRE_SKEW_OK" -> return "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"
            "TIME_SKEW_DETECTED" -> return "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"
            "CLOCK_SKEW" -> return "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"
        }

        // Nested "raw" fields take precedence over top-level ones
        val raw = obj?.optJSONObject("raw")
        // Within each level, error is tried before error_code.
        val errCode = raw?.optNullableString("error")?.takeIf { it.isNotBlank() }
            ?: raw?.optNullableString("error_code")?.takeIf { it.isNotBlank() }
            ?: obj?.optNullableString("error")?.takeIf { it.isNotBlank() }
            ?: obj?.optNullableString("error_code")?.takeIf { it.isNotBlank() }

        val errDescRaw = raw?.optNullableString("error_description")?.takeIf { it.isNotBlank() }
            ?: raw?.optNullableString("error_desc")?.takeIf { it.isNotBlank() }
            ?: obj?.optNullableString("error_description")?.takeIf { it.isNotBlank() }
            ?: obj?.optNullableString("error_desc")?.takeIf { it.isNotBlank() }

        // Falls back to the raw description when sanitizing leaves nothing.
        val errDesc = sanitizeServerMessage(errDescRaw) ?: errDescRaw

        // Example: {"raw":{"error":"captcha_required"}} gives the too-many-failures text, provided
        // the top-level code matched nothing above.
        when (errCode) {
            "captcha_required" -> return "失败次数过多，请稍后再试"
            "invalid_verification_code" -> return "验证码错误，请重新输入"
            "invalid_username_or_password" -> return "账号或密码错误"
            "unimplemented" -> return "当前服务暂不可用，请稍后再试"
        }

        // A description that matches no pattern is returned verbatim, so the server's own wording
        // reaches the user.
        if (!errDesc.isNullOrBlank()) {
            val mapped = mapInvalidArgumentToUserMessage(errDesc)
            return mapped ?: errDesc
        }
        if (!serverMsg.isNullOrBlank()) {
            val mapped = mapInvalidArgumentToUserMessage(serverMsg)
            return mapped ?: serverMsg
        }
        // The body is scanned even when it is not JSON, so plain-text errors can still match a
        // pattern.
        if (body.isNotBlank()) {
            val mapped = mapInvalidArgumentToUserMessage(body)
            if (mapped != null) return mapped

            val lower = body.lowercase()
            if (lower.contains("appid") && (lower.contains("missing") || body.contains("缺少"))) {
                return "应用配置异常，请更新到最新版本或重装后重试"
            }
            if (lower.contains("requireskewok") || lower.contains("time_skew") || lower.contains("clock skew") || lower.contains("skew")) {
                return "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"
            }
        }

        return defaultMsgByHttp(httpCode)
    }

    internal fun mapThrowableToUserMessage(t: Throwable): String {
        // SSLHandshakeException, UnknownHostException, SocketTimeoutException and ConnectException
        // are all IOExceptions, so they have to come before the IOException branch to get their
        // own texts.
        return when (t) {
            is HttpException -> {
                val body = try {
                    // Reading the error body can throw; the result is then mapped by status code
                    // alone.
                    t.response()?.errorBody()?.string()
                } catch (_: Throwable) {
                    null
                }
                mapServerErrorToUserMessage(t.code(), body)
            }

            is UnknownHostException -> "网络不可用，请检查网络连接"
            is SocketTimeoutException -> "网络连接超时，请稍后重试"
            is ConnectException -> "无法连接到服务器，请检查网络后重试"
            is SSLHandshakeException -> "网络环境异常，请切换网络后重试"
            is IOException -> "网络异常，请稍后重试"

            else -> "操作失败，请稍后重试"
        }
    }

    /**
     * Result shapes matched in refreshAfterEnter(): a new page state, an error message for the
     * page, or a reason to log out.
     */
    data class Success(val ui: MemberUiState)

    data class Failure(val error: String)

    data class ForceLogout(val reason: String)

    private class ForceLogoutEx(msg: String) : RuntimeException(msg)

    /**
     * Shorthand getter through which getMemberNeedsRefresh, setMemberNeedsRefresh and
     * persistDisplayName reach the DataStore.
     */
    private val app: Application get() = getApplication()

    /** Seconds before another verification code may be requested. */
    val codeResendSeconds = 60

    /** One-shot social side effects for the page (toast / clipboard). */
    sealed interface SocialUiEvent {
        data class CopyWechatName(val text: String) : SocialUiEvent
        object BindSuccess : SocialUiEvent
        data class BindFailed(val message: String) : SocialUiEvent
        object WechatJumpFailed : SocialUiEvent
        object WechatCanceled : SocialUiEvent
    }

    /** Page entry: shows the cached or freshly bootstrapped account, then the social bind states. */
    fun refreshAfterEnter() {
        viewModelScope.launch {
            // A Success state replaces the page but keeps the social bind fields, which the status
            // refreshes below own.
            when (val r = refreshAfterEnter(force = false).first) {
                is Success -> _ui.value = r.ui.copy(
                    wechatBound = _ui.value.wechatBound, qqBound = _ui.value.qqBound, qqAppId = _ui.value.qqAppId
                )
                is ForceLogout -> forceLogoutWithBackup(r.reason)
                is Failure -> _ui.value = _ui.value.copy(loading = false, error = r.error)
            }
            // Bind status is queried only when the entry step did not end in a relogin, since
            // those loads read the token store that a logout has just cleared.
            if (!_ui.value.requireRelogin) {
                refreshWechatBindStatus()
                refreshQqBindStatus()
            }
        }
    }

    /**
     * Maps success to the verification id that startEmailRebind just stored, or an empty string if
     * the response had none.
     */
    suspend fun sendEmailCode(ctx: Context, email: String): Result<String> =
        startEmailRebind(email).asResult().map { pendingEmailVerificationId.orEmpty() }

    /**
     * Only the code is passed on; the email confirmed is the one stored by the earlier
     * sendEmailCode.
     */
    suspend fun bindEmail(email: String, code: String): Result<Unit> = confirmEmailRebind(code).asResult()

    suspend fun sendPhoneCode(ctx: Context, phone: String): Result<String> =
        startPhoneRebind(phone).asResult().map { pendingPhoneVerificationId.orEmpty() }

    suspend fun bindPhone(phone: String, code: String): Result<Unit> = confirmPhoneRebind(code).asResult()

    /** Unbinds with a toast of the outcome; true when the dialog may close. */
    suspend fun unbindQq(ctx: Context): Boolean =
        !mutableStateOf(true).also { QqUnbindHandler(this, ctx, it).handle() }.value

    /**
     * The handler gets a state starting at true and the result is its negation, so this returns
     * true only if the handler set the state to false; the QQ variant above works the same way.
     */
    suspend fun unbindWechat(ctx: Context): Boolean =
        !mutableStateOf(true).also { WechatUnbindHandler(this, ctx, it).handle() }.value

    suspend fun logout(ctx: Context) = performLogout(
        TAG, this, { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }, {},
        mutableStateOf(true), ctx, mutableStateOf(true)
    )

    /** Starts WeChat authorization for binding; a failed jump comes back through [WechatAuthBus]. */
    fun startWechatBind(ctx: Context) {
        // A second call within 60 s of a pending authorization does nothing.
        if (!tryBeginWechatAuthForBind()) return
        if (!WechatAuthManager.startAuth(ctx)) {
            // A failed jump is reported through the same bus as real results, so
            // handleWechatAuthEvent clears the in-flight flag and emits WechatJumpFailed.
            WechatAuthBus.emit(WechatAuthBus.Event.Error(WECHAT_JUMP_FAILED, null))
        }
    }

    /**
     * Success goes straight to onWechatBindAuthCode, which dedupes by code, so a replayed success
     * with an already handled code is ignored.
     */
    suspend fun handleWechatAuthEvent(ctx: Context, evt: WechatAuthBus.Event) {
        when (evt) {
            is WechatAuthBus.Event.Success -> onWechatBindAuthCode(evt.code)
            // The consume call returns false when no authorization was in flight, so a replayed
            // cancel or error produces no second event.
            WechatAuthBus.Event.Cancel -> if (consumeWechatBindAuthCancelOrError()) {
                WechatAuthBus.clearReplay()
                _socialEvents.emit(SocialUiEvent.WechatCanceled)
            }
            is WechatAuthBus.Event.Error -> if (consumeWechatBindAuthCancelOrError()) {
                WechatAuthBus.clearReplay()
                // The WECHAT_JUMP_FAILED code selects the jump-failure event; any other error
                // shows its text, or the numeric code when the text is null.
                _socialEvents.emit(
                    if (evt.errCode == WECHAT_JUMP_FAILED) SocialUiEvent.WechatJumpFailed
                    else SocialUiEvent.BindFailed("微信授权失败：" + (evt.errStr ?: evt.errCode.toString()))
                )
            }
        }
    }

    /**
     * Prefers the app id from the QQ status in UI state, else the build-time QQ_APP_ID; marking QQ
     * in flight is a side effect, and the intent is returned even when tryBeginQqAuthForBind
     * refuses.
     */
    fun buildQqLoginIntent(ctx: Context) =
        QqAuthActivity.newIntent(ctx, _ui.value.qqAppId?.takeIf { it.isNotBlank() } ?: BuildConfig.QQ_APP_ID).also { tryBeginQqAuthForBind() }

    /** Every outcome ends bind mode; only an OK result with an access token goes on to the bind call. */
    suspend fun handleQqLoginResult(ctx: Context, result: ActivityResult) {
        // Cleared first, so a cancelled or failed login does not leave QQ marked in flight.
        endQqAuthForBind()
        val r = QqAuthResult.fromIntent(result.data)
        if (result.resultCode == Activity.RESULT_OK && !r.accessToken.isNullOrBlank()) bindQqAction(this, r, ctx)
        else r.errorMessage?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
    }

    private suspend fun persistDisplayName(name: String) {
        // Writes the name inside a single DataStore edit through persistDisplayName(prefs, name).
        app.getAppDataStore().edit { persistDisplayName(it, name) }
    }
}
/**
 * errCode posted by startWechatBind when the jump fails, which handleWechatAuthEvent turns into
 * WechatJumpFailed.
 */
private const val WECHAT_JUMP_FAILED = -1

/** Null (no error) is success; a message becomes the failure's message. */
internal fun String?.asResult(): Result<Unit> =
    if (this == null) Result.success(Unit) else Result.failure(IllegalStateException(this))
