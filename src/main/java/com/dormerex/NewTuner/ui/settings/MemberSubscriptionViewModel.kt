/*
 * Drives the membership subscription screens: it refreshes membership into ui, loads pricing and
 * creates Alipay or WeChat orders into subUi, and checks payment-order status through callbacks.
 * Network paths get a token from ensureAccessToken, which reads stored tokens and otherwise runs
 * MemberPreShowBootstrap under bootstrapMutex. After HTTP 401 or 403, the pricing, order-creation
 * and status paths force a bootstrap and retry once. If auth still fails they call
 * requestReLoginVerified, which clears stored credentials and sends RequireReLogin on navEvents
 * only once the token store is empty. Several methods inline the same AppLog gating chain before
 * emitting a message.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.data.auth.AuthCleanup
import com.dormerex.NewTuner.data.auth.BackupPref
import com.dormerex.NewTuner.data.auth.ProfileStore
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.auth.VipRestoreGuard
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.member.CreateAlipayOrderReq
import com.dormerex.NewTuner.data.remote.member.CreateAlipayOrderResp
import com.dormerex.NewTuner.data.remote.member.CreateWechatOrderResp
import com.dormerex.NewTuner.data.remote.member.MemberApi
import com.dormerex.NewTuner.data.remote.member.PayOrder
import com.dormerex.NewTuner.domain.bootstrap.MemberPreShowBootstrap
import com.dormerex.NewTuner.logging.AppLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext


/**
 * Log tag read by the inlined AppLog gating below; it has the same value as the literal tag passed
 * to AppLog.i/w/e in logoutAndEmitVerified.
 */
private const val TAG = "MemberSubscriptionVM"

/**
 * 会员订阅页 ViewModel
 *
 * - 日志 message 使用“稳定前缀 + 短横线业务语义”（例如 ："md_vm_xxx"），便于 dedup/聚合。
 */
class MemberSubscriptionViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Membership state. refreshAfterEnter and logoutAndEmitVerified replace it with a new
     * MemberUiState rather than copying it, so fields they do not pass fall back to defaults;
     * clearReloginFlag is the only writer that copies.
     */
    private val _ui = MutableStateFlow(MemberUiState())
    val ui: StateFlow<MemberUiState> = _ui

    /**
     * Pricing, selected plan and order-submission state; every write copies the current value, so
     * fields a step does not touch keep their values.
     */
    private val _subUi = MutableStateFlow(MemberSubscriptionUiState())
    val subUi: StateFlow<MemberSubscriptionUiState> = _subUi

    /**
     * Created on first use with no locking (LazyThreadSafetyMode.NONE); internal so code elsewhere
     * in this package can reach it.
     */
    internal val tokenStore by lazy(LazyThreadSafetyMode.NONE) { TokenStore(getApplication<Application>()) }
    private val profileStore by lazy(LazyThreadSafetyMode.NONE) { ProfileStore.getInstance(getApplication<Application>()) }
    /**
     * Internal because the order, pricing and pay-order extension functions in this package call
     * memberApi directly.
     */
    internal val memberApi: MemberApi by lazy(LazyThreadSafetyMode.NONE) { CloudBaseService.member }
    /**
     * Guards refreshAfterEnter. It is set by compareAndSet when a non-forced refresh starts and
     * cleared only after that refresh's result has been applied. While it is set, further
     * non-forced calls are dropped and only logged.
     */
    private val busy = AtomicBoolean(false)
    /** 下次进入本页时整刷 */
    private val refreshOnNextEnter = AtomicBoolean(false)
    /**
     * Buffered, so trySend in logoutAndEmitVerified can queue an event even when nothing is
     * collecting; receiveAsFlow hands each event to just one collector.
     */
    private val navEvents = Channel<MemberNavEvent>(Channel.BUFFERED)
    val navEventFlow: Flow<MemberNavEvent> = navEvents.receiveAsFlow()
    /**
     * Serializes MemberPreShowBootstrap.run between ensureAccessToken and performSubscribe, so
     * concurrent token refreshes run one after another. A Mutex is not reentrant: code holding it
     * must not call ensureAccessToken.
     */
    internal val bootstrapMutex = Mutex()

    /** 丢弃尚未消费的导航事件 */
    fun clearPendingNavEvents() {
        // Drains the buffer. tryReceive yields a failed result once the channel is empty or
        // closed, getOrNull then gives null, and the loop stops; every event queued before that is
        // discarded.
        while (true) {
            val r = navEvents.tryReceive()
            if (r.getOrNull() == null) break
        }
    }

    fun markRefreshOnNextEnter() {
        refreshOnNextEnter.set(true)
    }

    /**
     * Reads and clears the flag in one atomic step, so a single markRefreshOnNextEnter triggers at
     * most one refresh.
     */
    fun consumeRefreshOnNextEnter(): Boolean = refreshOnNextEnter.getAndSet(false)

    /** 进入会员相关页面时调用：被标记整刷、尚未加载成功或上次出错时才刷新。 */
    fun refreshIfStale() {
        val s = _ui.value
        // The flag is consumed first on every call, even when the other conditions would refresh
        // anyway. A memberType of "-" is treated as never loaded successfully.
        if (consumeRefreshOnNextEnter() || s.memberType == "-" || s.error != null) refreshAfterEnter()
    }

    fun refreshAfterEnter(force: Boolean = false) {
        // force skips the compareAndSet, so a forced call starts even while another refresh holds
        // busy. A non-forced call proceeds only if it switches busy from false to true.
        val shouldCall = force || busy.compareAndSet(false, true)
        if (!shouldCall) {
            // 日志输出前依次经过 once / everyNth / 采样 / 突发限流 / 最小间隔 / 去重过滤
            val opts = AppLog.Opts(key = "md_vm_refresh_dup", minIntervalMs = 1_000L)
            val level = AppLog.Level.DEBUG
            val cfg = AppLog.cfg
            // Drops the message when logging is off, when DEBUG is below the configured minimum
            // level, or when the per-tag toggle rejects it.
            if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(TAG, level)) return
            val now = System.currentTimeMillis()
            // Without an explicit key, state is shared per tag and level, for example
            // "MemberSubscriptionVM:DEBUG".
            val key = opts.key ?: "$TAG:${level.name}"
            // getOrPut creates the per-key state on first use, with a full burst allowance and a
            // window that starts now.
            val state = AppLog.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            // onceKeys.add returns false when the key is already present, so a message with a
            // onceKey passes this gate only the first time.
            opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
            // everyNth n lets only every n-th call through; for example, n = 3 passes calls 3, 6
            // and 9. maxOf(1, it) keeps a zero or negative n from causing a modulo by zero.
            opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return }
            val sample = opts.sample ?: cfg.sampling[level]
            // sample is the chance of keeping the message; values outside 0..1 turn sampling off.
            // With 0.25, about one call in four passes.
            if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                // Once the burst window has expired, it restarts now and tokens refill to
                // burstAllow.
                if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(now)
                    state.tokens.set(cfg.burstAllow)
                }
                // getAndDecrement returns the value before the decrement. When the bucket was
                // already empty, the increment undoes the decrement so tokens stay at 0. Example:
                // with burstAllow 3, three messages pass per window and the fourth is counted as
                // suppressed.
                if (state.tokens.getAndDecrement() <= 0) {
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return
                }
            }
            val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            // Suppressed when less than minIntervalMs has passed since state.lastTs; a null
            // interval in opts falls back to the config default.
            if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                state.suppressed.incrementAndGet()
                return
            }
            val msg = "md_vm_refresh_skip"
            // Dedup: the same text as the last message recorded for this key within dedupWindowMs
            // is counted as suppressed instead of being emitted.
            if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && msg == AppLog.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
                return
            }
            AppLog.emitWithState(level, TAG, opts, now, state, key, msg)
            // Returns without launching anything; the refresh that already holds busy will publish
            // the result.
            return
        }
        viewModelScope.launch {
            // Publishes a fresh loading state, so previously shown membership data disappears
            // until the result arrives.
            _ui.value = MemberUiState(loading = true, error = null)

            // refreshResult runs on the IO dispatcher; its value is matched against the three
            // nested result classes below.
            val result = withContext(Dispatchers.IO) { refreshResult() }

            when (result) {
                is Success -> {
                    _ui.value = result.ui
                    run log@{
                        // Default Opts have no key, so every INFO message from this tag shares one
                        // state. The default minimum interval can therefore suppress this success
                        // message right after another INFO log.
                        val opts = AppLog.Opts()
                        val level = AppLog.Level.INFO
                        val cfg = AppLog.cfg
                        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(TAG, level)) return@log
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "$TAG:${level.name}"
                        val state = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@log }
                        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@log }
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@log
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@log
                            }
                        }
                        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                            state.suppressed.incrementAndGet()
                            return@log
                        }
                        val msg = "md_vm_refresh_done_ok"
                        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && msg == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                            return@log
                        }
                        AppLog.emitWithState(level, TAG, opts, now, state, key, msg)
                    }
                }

                is Failure -> {
                    // Keeps only the error. A non-null error makes refreshIfStale refresh again on
                    // the next entry.
                    _ui.value = MemberUiState(loading = false, error = result.error)
                    run log@{
                        val opts = AppLog.Opts()
                        // Shares the MemberSubscriptionVM:WARN state with the force-logout message
                        // below, so the two can suppress each other within the minimum interval.
                        val level = AppLog.Level.WARN
                        val cfg = AppLog.cfg
                        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(TAG, level)) return@log
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "$TAG:${level.name}"
                        val state = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@log }
                        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@log }
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@log
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@log
                            }
                        }
                        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                            state.suppressed.incrementAndGet()
                            return@log
                        }
                        val msg = "md_vm_refresh_done_fail"
                        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && msg == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                            return@log
                        }
                        AppLog.emitWithState(level, TAG, opts, now, state, key, msg)
                    }
                }

                is ForceLogout -> {
                    // Logout runs in its own coroutine. This block continues without waiting, logs
                    // at once and clears busy; logoutAndEmitVerified sets ui later.
                    requestReLoginVerified(result.reason)
                    run log@{
                        val opts = AppLog.Opts()
                        val level = AppLog.Level.WARN
                        val cfg = AppLog.cfg
                        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(TAG, level)) return@log
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "$TAG:${level.name}"
                        val state = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@log }
                        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@log }
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@log
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@log
                            }
                        }
                        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                            state.suppressed.incrementAndGet()
                            return@log
                        }
                        val msg = "md_vm_refresh_done_force_logout"
                        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && msg == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                            return@log
                        }
                        AppLog.emitWithState(level, TAG, opts, now, state, key, msg)
                    }
                }
            }

            // Cleared after the state is published, so the next non-forced refresh can start.
            busy.set(false)
        }
    }

    fun selectPlan(plan: SubscriptionPlan) {
        // Changes only the plan; performSubscribe reads it when it builds the order request.
        _subUi.value = _subUi.value.copy(selectedPlan = plan)
    }

    fun loadPricingIfNeeded() {
        // Loads pricing only if it is not already loaded or loading.
        refreshPricing(force = false)
    }

    fun refreshPricing(force: Boolean = false) {
        val ui = _subUi.value
        // Without force, a call is ignored while a load runs or after a successful load; force
        // reloads even while another load is in flight.
        if (!force && (ui.pricingReady || ui.pricingLoading)) return
        // The notice is cleared at the start; pricingReady keeps its old value until the result
        // sets it.
        _subUi.value = ui.copy(pricingLoading = true, notice = null)

        viewModelScope.launch {
            try {
                val app = getApplication<Application>()
                // The stored token is tried first; ensureAccessToken runs the bootstrap only when
                // no token is stored.
                var access = ensureAccessToken(false)
                // Still no token after the bootstrap: the generic busy notice is shown and pricing
                // is marked not ready.
                if (access.isNullOrBlank()) {
                    _subUi.value = _subUi.value.copy(
                        pricingLoading = false,
                        pricingReady = false,
                        notice = "网络异常或系统忙，请稍后重试"
                    )
                    return@launch
                }

                val deviceId = DeviceId.get(app)
                var resp = withContext(Dispatchers.IO) { fetchPricingWithAccessToken(access, deviceId) }

                // On an auth failure, force a fresh token and retry once
                if (!resp.isSuccessful && (resp.code() == 401 || resp.code() == 403)) {
                    // forceBootstrap ignores the stored token and reruns the bootstrap. If that
                    // yields no token, the first 401/403 response is kept and handled below.
                    val retryAccess = ensureAccessToken(true)
                    if (!retryAccess.isNullOrBlank()) {
                        access = retryAccess
                        resp = withContext(Dispatchers.IO) { fetchPricingWithNewToken(access, deviceId) }
                    }
                }

                if (!resp.isSuccessful) {
                    // Still unauthorized after the retry: stored credentials are cleared through
                    // requestReLoginVerified and the notice asks the user to log in again.
                    if (resp.code() == 401 || resp.code() == 403) {
                        requestReLoginVerified("pricing_unauth")
                        _subUi.value = _subUi.value.copy(
                            pricingLoading = false,
                            pricingReady = false,
                            notice = "登录状态已失效，请重新登录后再试"
                        )
                        return@launch
                    }
                    // Other failures put the HTTP code in the notice, for example a 500 ends the
                    // notice with (500).
                    _subUi.value = _subUi.value.copy(
                        pricingLoading = false,
                        pricingReady = false,
                        notice = "获取价格失败，请稍后重试（${resp.code()}）"
                    )
                    return@launch
                }

                val body = resp.body()
                if (body?.ok == true) {
                    // Ready only if at least one current price is positive. null counts as 0, so a
                    // body whose three current prices are all null or zero is reported as a
                    // configuration problem.
                    val hasPrice = listOf(
                        body.lifetimeCurrentPrice,
                        body.monthlyCurrentPrice,
                        body.yearlyCurrentPrice
                    ).any { (it ?: 0.0) > 0.0 }
                    if (!hasPrice) {
                        _subUi.value = _subUi.value.copy(
                            pricingLoading = false,
                            pricingReady = false,
                            notice = "价格配置异常，请稍后重试"
                        )
                        return@launch
                    }

                    // formatPrice turns null or non-positive prices into null, so a plan without a
                    // price gets no price text.
                    _subUi.value = _subUi.value.copy(
                        pricingLoading = false,
                        pricingReady = true,
                        pricingFestival = body.festival,
                        lifetimeCurrentPrice = formatPrice(body.lifetimeCurrentPrice),
                        monthlyCurrentPrice = formatPrice(body.monthlyCurrentPrice),
                        yearlyCurrentPrice = formatPrice(body.yearlyCurrentPrice),
                        lifetimeOriginalPrice = formatPrice(body.lifetimeOriginalPrice),
                        monthlyOriginalPrice = formatPrice(body.monthlyOriginalPrice),
                        yearlyOriginalPrice = formatPrice(body.yearlyOriginalPrice)
                    )
                } else {
                    // When ok is not true, the notice is the body's toString(); a missing body
                    // gives a fixed empty-response notice.
                    val msg = body?.toString() ?: "价格接口返回为空"
                    _subUi.value = _subUi.value.copy(pricingLoading = false, pricingReady = false, notice = msg)
                }
            } catch (e: Throwable) {
                val em = e.message ?: ""
                // Classifies the failure by message text: host lookup, timeout and connection
                // failures get the network notice, and everything else gets the generic pricing
                // notice.
                val shortMsg = when {
                    em.contains("Unable to resolve host", ignoreCase = true) ||
                        em.contains("timeout", ignoreCase = true) ||
                        em.contains("Failed to connect", ignoreCase = true) ->
                        "网络异常，请检查连接后重试"
                    else -> "获取价格失败，请稍后重试"
                }
                _subUi.value = _subUi.value.copy(pricingLoading = false, pricingReady = false, notice = shortMsg)
            }
        }
    }

    /**
     * 创建订单并返回可支付参数
     */
    fun performSubscribe(
        payMethod: String,
        onFinished: (success: Boolean, errorMessage: String?, order: CreatePayOrderResult?) -> Unit
    ) {
        // Ignores the call while an order is being created; onFinished is not invoked in that
        // case.
        if (_subUi.value.submitting) return
        // Only "alipay" and "wechat" are accepted; any other value fails at once without a network
        // call.
        if (payMethod != "alipay" && payMethod != "wechat") {
            _subUi.value = _subUi.value.copy(lastError = "不支持的支付方式")
            onFinished(false, "不支持的支付方式", null)
            return
        }

        viewModelScope.launch {
            _subUi.value = _subUi.value.copy(submitting = true, lastError = null)

            try {
                val appCtx = getApplication<Application>()
                // Bootstrap runs are serialized through the shared mutex
                val preShowResult = bootstrapMutex.withLock { MemberPreShowBootstrap.run(appCtx) }

                // The bootstrap result decides whether to go on. ForceLogout and Error end with
                // onFinished(false), and Ok continues unless the account is already at level 9 or
                // above.
                when (preShowResult) {
                    is MemberPreShowBootstrap.Result.ForceLogout -> {
                        requestReLoginVerified(preShowResult.reason)
                        val msg = "登录状态已失效，请重新登录后再订阅"
                        _subUi.value = _subUi.value.copy(submitting = false, lastError = msg)
                        onFinished(false, msg, null)
                        return@launch
                    }

                    is MemberPreShowBootstrap.Result.Error -> {
                        // A message that mentions the network, offline, host resolution or a
                        // timeout maps to the no-network text, and so does a blank message;
                        // anything else maps to the system-error text.
                        val raw = (preShowResult.message ?: "").trim()
                        val msg = when {
                            raw.contains("网络") ||
                                raw.contains("network", ignoreCase = true) ||
                                raw.contains("offline", ignoreCase = true) ||
                                raw.contains("Unable to resolve host", ignoreCase = true) ||
                                raw.contains("timed out", ignoreCase = true) ||
                                raw.contains("timeout", ignoreCase = true) -> "无网络连接"

                            raw.isBlank() -> "无网络连接"
                            else -> "系统错误，请稍后重试"
                        }

                        _subUi.value = _subUi.value.copy(submitting = false, lastError = msg)
                        onFinished(false, msg, null)
                        return@launch
                    }

                    is MemberPreShowBootstrap.Result.Ok -> {
                        // The bootstrap's own vipLevel wins and the snapshot's member level is the
                        // fallback. For example, 9 stops here while 1 or 2 continue to order
                        // creation.
                        val vipLevel = preShowResult.vipLevel ?: preShowResult.snapshot.member.vipLevel
                        if (vipLevel != null && vipLevel >= 9) {
                            val msg = "您已经是永久会员，无需重复订阅"
                            _subUi.value = _subUi.value.copy(submitting = false, lastError = msg)
                            onFinished(false, msg, null)
                            return@launch
                        }
                    }
                }

                // Called after the bootstrap above; it reads the stored token and bootstraps again
                // only if none is stored.
                val accessToken = ensureAccessToken(forceBootstrap = false)
                if (accessToken.isNullOrBlank()) {
                    val msg = "网络异常或系统忙，请稍后重试"
                    _subUi.value = _subUi.value.copy(submitting = false, lastError = msg)
                    onFinished(false, msg, null)
                    return@launch
                }

                val deviceId = DeviceId.get(appCtx)
                // Maps the selected plan to the plan string sent in the request body.
                val planParam = when (_subUi.value.selectedPlan) {
                    SubscriptionPlan.Monthly -> "monthly"
                    SubscriptionPlan.Yearly -> "yearly"
                    SubscriptionPlan.Lifetime -> "lifetime"
                }

                // A 401 or 403 also starts the logout flow, with a reason naming the pay method. A
                // 409 whose body carries the lifetime marker maps to the already-lifetime message.
                // Other codes give the generic text with the code, for example (HTTP 500).
                fun mapHttpErrorToMsg(code: Int, body: String): String {
                    if (code == 401 || code == 403) {
                        requestReLoginVerified(
                            if (payMethod == "alipay") "create_order_unauth_alipay"
                            else "create_order_unauth_wechat"
                        )
                        return "登录状态已失效，请重新登录后再试"
                    }
                    if (code == 409) {
                        return if (body.contains("ALREADY_LIFETIME") || body.contains("已是终身会员")) "您已经是永久会员，无需重复订阅"
                        else "当前订单无法创建，请稍后重试"
                    }
                    return "创建订单失败，请稍后重试（HTTP $code）"
                }

                if (payMethod == "alipay") {
                    // Alipay's first attempt sends the stored token with a "Bearer " prefix added
                    // here.
                    suspend fun call(): retrofit2.Response<CreateAlipayOrderResp> {
                        return createAlipayOrderWithAuthHeader(
                            authorizationHeader = "Bearer $accessToken",
                            deviceId = deviceId,
                            bodyReq = CreateAlipayOrderReq(planParam)
                        )
                    }

                    var response = withContext(Dispatchers.IO) { call() }
                    // On an auth failure, force a token refresh and retry once
                    if (!response.isSuccessful && (response.code() == 401 || response.code() == 403)) {
                        // Forces a new bootstrap and retries once. If no new token comes back, the
                        // original 401/403 response flows into the error mapping.
                        val newToken = ensureAccessToken(forceBootstrap = true)
                        if (!newToken.isNullOrBlank()) {
                            response = withContext(Dispatchers.IO) {
                                createAlipayOrderWithNewToken(
                                    newToken = newToken,
                                    deviceId = deviceId,
                                    bodyReq = CreateAlipayOrderReq(planParam)
                                )
                            }
                        }
                    }

                    if (!response.isSuccessful) {
                        val code = response.code()
                        // The error body text is read only so mapHttpErrorToMsg can detect the 409
                        // lifetime case; a missing body becomes an empty string.
                        val errText = response.errorBody()?.string().orEmpty()
                        val msg = mapHttpErrorToMsg(code, errText)
                        _subUi.value = _subUi.value.copy(submitting = false, lastError = msg)
                        onFinished(false, msg, null)
                        return@launch
                    }

                    val data = response.body()
                    // Success needs both orderNo and payStr. On failure the server's message is
                    // shown if present, otherwise a fixed payment-parameter text.
                    if (data == null || data.orderNo.isNullOrBlank() || data.payStr.isNullOrBlank()) {
                        val msg = data?.message ?: "支付参数异常，请稍后重试"
                        _subUi.value = _subUi.value.copy(submitting = false, lastError = msg)
                        onFinished(false, msg, null)
                        return@launch
                    }

                    _subUi.value = _subUi.value.copy(submitting = false, lastError = null)
                    // The whole response body is handed to the caller wrapped as
                    // CreatePayOrderResult.Alipay.
                    onFinished(true, null, CreatePayOrderResult.Alipay(data))
                    return@launch
                }

                // Both WeChat attempts go through createWechatOrderWithNewToken: the first with
                // the stored token, the retry with the freshly bootstrapped one.
                suspend fun callWechat(token: String): retrofit2.Response<CreateWechatOrderResp> {
                    return createWechatOrderWithNewToken(
                        newToken = token,
                        deviceId = deviceId,
                        bodyReq = CreateAlipayOrderReq(planParam)
                    )
                }

                var wechatResp = withContext(Dispatchers.IO) { callWechat(accessToken) }
                // On an auth failure, force a token refresh and retry once
                if (!wechatResp.isSuccessful && (wechatResp.code() == 401 || wechatResp.code() == 403)) {
                    val newToken = ensureAccessToken(forceBootstrap = true)
                    if (!newToken.isNullOrBlank()) {
                        wechatResp = withContext(Dispatchers.IO) { callWechat(newToken) }
                    }
                }

                if (!wechatResp.isSuccessful) {
                    val code = wechatResp.code()
                    val errText = wechatResp.errorBody()?.string().orEmpty()
                    val msg = mapHttpErrorToMsg(code, errText)
                    _subUi.value = _subUi.value.copy(submitting = false, lastError = msg)
                    onFinished(false, msg, null)
                    return@launch
                }

                val wechatData = wechatResp.body()
                // Besides orderNo, WeChat also requires ok == true and a non-null wechat block.
                if (wechatData == null || wechatData.ok != true || wechatData.orderNo.isNullOrBlank() || wechatData.wechat == null) {
                    val msg = wechatData?.message ?: "微信支付参数异常，请稍后重试"
                    _subUi.value = _subUi.value.copy(submitting = false, lastError = msg)
                    onFinished(false, msg, null)
                    return@launch
                }

                _subUi.value = _subUi.value.copy(submitting = false, lastError = null)
                onFinished(true, null, CreatePayOrderResult.Wechat(wechatData))
            } catch (t: Throwable) {
                // The same text classification as in pricing: network-type messages get the
                // network text, anything else the system-error text.
                val raw = (t.message ?: "").trim()
                val msg = when {
                    raw.contains("Unable to resolve host", ignoreCase = true) ||
                        raw.contains("Failed to connect", ignoreCase = true) ||
                        raw.contains("timeout", ignoreCase = true) ||
                        raw.contains("timed out", ignoreCase = true) -> "网络异常，请检查连接后重试"

                    else -> "系统错误，请稍后重试"
                }
                _subUi.value = _subUi.value.copy(submitting = false, lastError = msg)
                onFinished(false, msg, null)
            } finally {
                // Runs on every exit, including the early returns, so submitting is always false
                // once the coroutine ends.
                _subUi.value = _subUi.value.copy(submitting = false)
            }
        }
    }


    // Queries the payment order status, retries once with a forced token refresh after 401/403,
    // and reports the outcome through the callback.
    fun checkPayOrderStatus(orderNo: String, callback: (PayOrderStatusResult) -> Unit) {
        // A blank order number is reported at once as a non-retryable error, without any network
        // call.
        if (orderNo.isBlank()) {
            callback(PayOrderStatusResult(PayOrderScene.ERROR, "订单号为空"))
            return
        }
        viewModelScope.launch {
            try {
                val ctx = getApplication<Application>()
                var token = ensureAccessToken(forceBootstrap = false)
                // With no token even after the bootstrap, the result is marked retryable so the
                // caller can offer a retry.
                if (token.isNullOrBlank()) {
                    callback(
                        PayOrderStatusResult(
                            scene = PayOrderScene.ERROR,
                            message = "网络异常或系统忙，请稍后重试。",
                            retryable = true,
                        )
                    )
                    return@launch
                }
                val deviceId = DeviceId.get(ctx)
                var resp = withContext(Dispatchers.IO) {
                    fetchPayOrderWithAccessToken(accessToken = token.orEmpty(), orderNo = orderNo, deviceId = deviceId)
                }

                // The same single retry used elsewhere: a forced bootstrap, then one more request
                // with the new token.
                if (!resp.isSuccessful && (resp.code() == 401 || resp.code() == 403)) {
                    // token 刚刚过期/被撤销：尝试一次“换 token 再试”。
                    val newToken = ensureAccessToken(forceBootstrap = true)
                    if (!newToken.isNullOrBlank()) {
                        resp = withContext(Dispatchers.IO) {
                            fetchPayOrderWithNewToken(
                                newToken = newToken.orEmpty(),
                                orderNo = orderNo,
                                deviceId = deviceId,
                            )
                        }
                    }
                }

                if (!resp.isSuccessful) {
                    // 404 means no record, 500 and 502 mean the status cannot be confirmed, and
                    // any other code is shown with its number. None of these are marked retryable.
                    val msg = when (resp.code()) {
                        404 ->
                            "暂未查询到该订单记录，如已扣款请稍后查看支付平台（微信/支付宝）账单或退款信息。"
                        500, 502 ->
                            "当前暂时无法确认本订单状态。\n\n如已扣款请在支付平台（微信/支付宝）【账单/退款】中查看；如未扣款可忽略本提示。"
                        // Reached only if the forced retry also came back 401/403, or if no new
                        // token could be obtained.
                        401, 403 -> {
                            // 鉴权仍失败，请求重新登录
                            requestReLoginVerified(reason = "check_order_unauth")
                            "登录状态已失效，请重新登录后重试。"
                        }
                        else ->
                            "查询订单状态失败，请稍后重试（HTTP ${resp.code()}）。"
                    }
                    callback(
                        PayOrderStatusResult(
                            scene = PayOrderScene.ERROR,
                            message = msg,
                        )
                    )
                    return@launch
                }

                val body = resp.body()
                val order = body?.order
                // A successful response without an order object is reported the same way as a
                // missing record.
                if (order == null) {
                    callback(
                        PayOrderStatusResult(
                            scene = PayOrderScene.ERROR,
                            message = "暂未查询到订单详情，如已扣款请稍后查看支付平台（微信/支付宝）账单或退款信息。",
                        )
                    )
                    return@launch
                }
                callback(mapOrderToStatus(order))
            } catch (e: Throwable) {
                val msg = e.message.orEmpty()
                // True for host, connection and timeout failures, which get the network text; both
                // branches are marked retryable.
                val lower = msg.contains("Unable to resolve host", ignoreCase = true) ||
                    msg.contains("Failed to connect", ignoreCase = true) ||
                    msg.contains("timeout", ignoreCase = true) ||
                    msg.contains("timed out", ignoreCase = true)
                callback(
                    PayOrderStatusResult(
                        // 复用 ERROR 场景，但在文案中明确提示“网络异常”。
                        scene = PayOrderScene.ERROR,
                        retryable = true,
                        message = if (lower) {
                            "网络异常，请检查连接后重试。"
                        } else {
                            "查询订单状态失败，请稍后重试。"
                        },
                    )
                )
            }
        }
    }

    // region ---- TOKEN + BOOTSTRAP（ensureAccessToken / readAccessToken / bootstrapMutex + isTokenStoreCleared） ----

    /**
     * 读取持久化 access token；读不到或 [forceBootstrap] = true 时先跑 [MemberPreShowBootstrap]
     * 补齐鉴权后再读。
     */
    private suspend fun ensureAccessToken(forceBootstrap: Boolean = false): String? {
        // With forceBootstrap the stored token is ignored even if it is present, so a rejected
        // token gets replaced.
        if (!forceBootstrap) {
            readAccessToken()?.let { return it }
        }

        // 串行化入口：同一时刻只跑一次 bootstrap。
        val result = bootstrapMutex.withLock {
            MemberPreShowBootstrap.run(getApplication<Application>())
        }
        // Ok re-reads the store for the token the bootstrap saved. Error returns null. ForceLogout
        // starts the logout flow and also returns null.
        return when (result) {
            is MemberPreShowBootstrap.Result.Ok -> {
                // bootstrap 成功后再读 access_token
                readAccessToken()
            }
            is MemberPreShowBootstrap.Result.Error -> {
                null
            }
            is MemberPreShowBootstrap.Result.ForceLogout -> {
                requestReLoginVerified(result.reason)
                null
            }
        }
    }

    /**
     * A blank stored token counts as no token.
     */
    private suspend fun readAccessToken(): String? =
        readTokensSafely()?.accessToken?.takeIf { it.isNotBlank() }

    /**
     * A failed read also counts as cleared, because readTokensSafely returns null on any
     * exception.
     */
    private suspend fun isTokenStoreCleared(): Boolean {
        val tk = readTokensSafely()
        return tk == null || tk.accessToken.isNullOrBlank()
    }

    /**
     * Reads on the IO dispatcher; runCatching turns any read exception into null.
     */
    private suspend fun readTokensSafely(): TokenStore.Tokens? =
        withContext(Dispatchers.IO) {
            runCatching { tokenStore.read() }.getOrNull()
        }

    // endregion

    // region ---- PaymentStatusMapper ----

    private fun toStatusResult(
        status: String,
        scene: PayOrderScene,
        messageText: String,
        showRefresh: Boolean = false,
    ): PayOrderStatusResult = PayOrderStatusResult(
        scene = scene,
        message = messageText,
        retryable = showRefresh,
        rawStatus = status,
    )

    /**
     * paid without autoRefund is success. paid with autoRefund picks its message by
     * autoRefundStatus. Any other status maps by status alone. A null autoRefund counts as false.
     */
    private fun mapOrderToStatus(
        order: PayOrder,
    ): PayOrderStatusResult {
        // A null status becomes "" and falls to the else branch, whose message shows the unknown
        // label.
        val status = order.status.orEmpty()
        val autoRefund = order.autoRefund == true
        val autoRefundStatus = order.autoRefundStatus

        if (status == "paid" && !autoRefund) {
            return toStatusResult(
                status = status,
                scene = PayOrderScene.SUCCESS,
                messageText = "支付成功，会员已到账。",
            )
        }

        if (status == "paid" && autoRefund) {
            // null and "pending" both mean the refund is in progress. "success" includes the
            // reason, or a default reason if none is given. Any other refund status is quoted in
            // the message. None of these branches is marked retryable.
            return when (autoRefundStatus) {
                null, "pending" -> toStatusResult(
                    status = status,
                    scene = PayOrderScene.AUTO_REFUND,
                    messageText = "本订单已触发系统自动退款，支付平台正在处理中。\n\n请在支付平台（微信/支付宝）【账单/退款】中查看退款进度。",
                )
                "success" -> toStatusResult(
                    status = status,
                    scene = PayOrderScene.AUTO_REFUND,
                    messageText = "本订单已由系统原路退款（原因：${order.autoRefundReason ?: "系统自动退款"}）。\n\n请在支付平台（微信/支付宝）【账单/退款】中查看详情。",
                )
                "failed" -> toStatusResult(
                    status = status,
                    scene = PayOrderScene.AUTO_REFUND,
                    messageText = "系统尝试自动退款失败。\n\n如已扣款，请在支付平台查看账单/退款信息，或联系技术支持处理。",
                )
                else -> toStatusResult(
                    status = status,
                    scene = PayOrderScene.AUTO_REFUND,
                    messageText = "本订单已触发自动退款（状态：$autoRefundStatus）。\n\n请在支付平台（微信/支付宝）【账单/退款】中查看处理结果。",
                )
            }
        }

        // Only "pending" and unrecognized statuses are retryable. For example, "refunded" yields
        // ERROR with that status in the text and retryable true, while "closed" maps to CANCELLED.
        return when (status) {
            "pending" -> toStatusResult(
                status = status,
                scene = PayOrderScene.PENDING,
                messageText = "订单仍在处理中。\n\n如您已完成支付，请稍后点击“重新查询订单状态”。",
                showRefresh = true,
            )
            "failed" -> toStatusResult(
                status = status,
                scene = PayOrderScene.ERROR,
                messageText = "订单未支付成功或已失败。\n\n如已扣款请查看支付平台账单/退款信息。",
            )
            "closed" -> toStatusResult(
                status = status,
                scene = PayOrderScene.CANCELLED,
                messageText = "订单已关闭（可能已取消）。\n\n如已扣款请查看支付平台账单/退款信息。",
            )
            else -> toStatusResult(
                status = status,
                scene = PayOrderScene.ERROR,
                messageText = "订单当前状态：${status.ifBlank { "未知" }}。\n\n如已扣款请稍后再试或查看支付平台账单/退款信息。",
                showRefresh = true,
            )
        }
    }

    // endregion

    sealed interface MemberNavEvent {
        /**
         * Sent by logoutAndEmitVerified only after the token store is confirmed empty; reason
         * carries the caller's tag, such as "pricing_unauth".
         */
        data class RequireReLogin(val reason: String) : MemberNavEvent
    }


    //退出登录
    private suspend fun logoutAndEmitVerified(reason: String) {
        val app = getApplication<Application>()

        // Only clear storage if tokens are still present
        if (!isTokenStoreCleared()) {
            try {
                // Clears stored auth data, passing every BackupPref entry as the fields to back
                // up.
                AuthCleanup.clearAllWithBackup(
                    context = app,
                    prefsDataStore = app.appDataStore,
                    fields = BackupPref.entries.toSet()
                )

                AppLog.i("MemberSubscriptionVM", "ms_logout_cleanup_ok")
            } catch (t: Throwable) {
                // Cleanup failures are logged, not rethrown, so the verification below still runs.
                AppLog.w("MemberSubscriptionVM", "ms_logout_cleanup_fail", throwable = t)
            }
        }

        // Re-reads the store. Navigation happens only when the tokens are really gone; otherwise
        // the screen shows an error and no event is sent. A store that was already empty skips the
        // cleanup and still navigates.
        val cleared = isTokenStoreCleared()
        if (cleared) {
            _ui.value = MemberUiState(
                loading = false,
                error = null
            )
            // trySend does not suspend; if the buffer is full the event is not queued.
            navEvents.trySend(MemberNavEvent.RequireReLogin(reason = reason))
        } else {
            AppLog.e("MemberSubscriptionVM", "ms_logout_verify_failed_skip_navigate")
            _ui.value = MemberUiState(
                loading = false,
                error = "登录信息清理失败，请重启应用后再试"
            )
        }
    }



    private fun requestReLoginVerified(reason: String) {
        // Fire-and-forget in viewModelScope. Callers continue without waiting, and any ui state
        // they set may later be replaced by logoutAndEmitVerified.
        viewModelScope.launch {
            logoutAndEmitVerified(reason)
        }
    }

    fun clearReloginFlag(clearError: Boolean = true) {
        val current = _ui.value
        val hasRelogin = current.requireRelogin
        val hasError = current.error != null

        // Skips the write when nothing would change. With clearError false only requireRelogin is
        // reset and the error stays.
        if (!hasRelogin && !(clearError && hasError)) return

        _ui.value = current.copy(
            requireRelogin = false,
            error = if (clearError) null else current.error
        )
    }

    /**
     * Order of preference: identity nickname, member nickname, member username, identity
     * preferredUsername; blank values are skipped and "-" is returned when none is set.
     */
    internal fun pickNickname(snap: ProfileStore.Snapshot): String {
        val id = snap.identity
        val m = snap.member

        id.nickname?.takeIf { it.isNotBlank() }?.let { return it }
        m.nickname?.takeIf { it.isNotBlank() }?.let { return it }
        m.username?.takeIf { it.isNotBlank() }?.let { return it }
        id.preferredUsername?.takeIf { it.isNotBlank() }?.let { return it }

        return "-"
    }

    /**
     * Order of preference: identity preferredUsername, member username, token username, identity
     * uid, identity sub; blanks are skipped, and the result is "-" if all are missing.
     */
    internal fun pickUserId(tokens: TokenStore.Tokens?, snap: ProfileStore.Snapshot): String {
        val id = snap.identity
        val m = snap.member

        id.preferredUsername?.takeIf { it.isNotBlank() }?.let { return it }
        m.username?.takeIf { it.isNotBlank() }?.let { return it }
        tokens?.username?.takeIf { it.isNotBlank() }?.let { return it }
        id.uid?.takeIf { it.isNotBlank() }?.let { return it }
        id.sub?.takeIf { it.isNotBlank() }?.let { return it }

        return "-"
    }

    /**
     * Prefers sub and falls back to uid; "-" when both are blank or null.
     */
    internal fun pickSub(snap: ProfileStore.Snapshot): String {
        val id = snap.identity
        id.sub?.takeIf { it.isNotBlank() }?.let { return it }
        id.uid?.takeIf { it.isNotBlank() }?.let { return it }
        return "-"
    }

    internal fun maskPhone(p: String?): String {
        // Keeps digits only; for example "+86 138-1234-5678" becomes "8613812345678".
        val digits = p.orEmpty().filter(Char::isDigit)
        if (digits.isBlank()) return "-"

        // Strip a leading China country code from long numbers
        var d = digits
        // A prefix is stripped only when the number is longer than 11 digits. For example,
        // "8613812345678" (13 digits) becomes "13812345678", while an 11-digit number starting
        // with 86 is kept whole.
        if (d.startsWith("0086") && d.length > 11) d = d.substring(4)
        else if (d.startsWith("086") && d.length > 11) d = d.substring(3)
        else if (d.startsWith("86") && d.length > 11) d = d.substring(2)

        // For example "13812345678" becomes "138****5678". Numbers of 8 to 10 digits use the same
        // shape, so "12345678" becomes "123****5678".
        if (d.length >= 11) return d.substring(0, 3) + "****" + d.takeLast(4)
        if (d.length > 7) return d.substring(0, 3) + "****" + d.takeLast(4)
        // With 7 or fewer digits, only the last four are kept, or all of them when there are
        // four or fewer.
        if (d.isNotEmpty()) return "****" + d.takeLast(4)

        // Reached only when the prefix stripping leaves nothing, for example an input of "0086"
        // alone.
        return "-"
    }

    /**
     * null is labelled -10. Level 0 with a future end is a temporary VIP, otherwise an ordinary
     * member. 1 or 2 is a paid subscription and 9 is lifetime; other levels are labelled -11. Only
     * a temporary VIP, level 1 or level 2 with an end time gets a date, and levels 1 and 2 get
     * that date even if it has already passed.
     */
    internal fun mapVip(level: Int?, endMs: Long?): Pair<String, String> {
        val now = System.currentTimeMillis()
        // Level 0 with an end time still in the future counts as a temporary VIP
        val isTempVip = level != null &&
                level == 0 &&
                endMs != null &&
                endMs > now

        val typeName = when {
            level == null -> "未知错误(-10)"
            isTempVip -> "临时VIP会员"
            level == 0 -> "普通会员"
            level == 1 || level == 2 -> "付费订阅"
            level == 9 -> "永久会员"
            else -> "未知错误(-11)"
        }

        val expireLabel =
            if ((isTempVip || level == 1 || level == 2) && endMs != null) {
                // A new formatter on each call, because SimpleDateFormat instances are not
                // thread-safe to share; the date is shown in Asia/Shanghai time.
                val format = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
                format.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
                "订阅到期时间：" + format.format(Date(endMs))
            } else {
                "订阅到期时间：-"
            }

        return typeName to expireLabel
    }

    /**
     * For example, 12.0 gives "￥12" and 12.5 gives "￥12.5"; null, zero or negative prices give
     * null.
     */
    private fun formatPrice(price: Double?): String? {
        val v = price ?: return null
        if (v <= 0) return null
        return if (v % 1.0 == 0.0) "￥" + v.toInt().toString()
        else "￥" + v.toString()
    }

    /**
     * Same date format and time zone as the expiry label in mapVip.
     */
    private fun msToDateCN(ms: Long): String {
        val format = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
        format.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return format.format(Date(ms))
    }


    companion object {
        /**
         * Same value as the top-level TAG.
         */
        private const val TAG = "MemberSubscriptionVM"
    }


    /**
     * 尝试通过 VipRestoreGuard 恢复 VIP 状态，并记录结果。
     */
    suspend fun triggerVipRestore() {
        // Runs VipRestoreGuard and logs ok or skip at INFO. Any exception from the restore or from
        // the logging is caught by runCatching and logged at WARN as md_vm_vip_restore_fail, with
        // the throwable attached.
        val app = getApplication<Application>()
        runCatching {
            val dataStore = app.getAppDataStore()
            val restored = VipRestoreGuard.maybeRestoreByVip(app, dataStore)
            // A lambda, so the message text is built only in the branches that need it.
            val message = { if (restored) "md_vm_vip_restore_ok" else "md_vm_vip_restore_skip" }
            val level = AppLog.Level.INFO
            val opts = AppLog.Opts()
            val cfg = AppLog.cfg
            // The same gates as in refreshAfterEnter, written as a positive condition that wraps
            // the rest of the chain.
            if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled(TAG, level)) {
                run logging@{
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "$TAG:${level.name}"
                    val state = AppLog.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    val onceKey = opts.onceKey
                    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@logging
                    val everyNth = opts.everyNth
                    if (everyNth != null && state.counter.incrementAndGet() % Math.max(1, everyNth) != 0) {
                        return@logging
                    }
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample
                    ) {
                        return@logging
                    }
                    // 突发限流：窗口到期时重置令牌，令牌用尽则抑制
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@logging
                        }
                    }
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    // Here the minimum-interval and dedup checks are an if/else chain rather than
                    // early returns, with the same outcome.
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        val text = message()
                        if (text == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                        } else {
                            AppLog.emitWithState(level, TAG, opts, now, state, key, text)
                        }
                    } else {
                        AppLog.emitWithState(level, TAG, opts, now, state, key, message())
                    }
                }
            }
        }.onFailure { e ->
            val opts = AppLog.Opts(throwable = e)
            // The failure path applies the same gates to the fixed fail message under the
            // MemberSubscriptionVM:WARN key.
            val level = AppLog.Level.WARN
            val cfg = AppLog.cfg
            if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled(TAG, level)) {
                run logging@{
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "$TAG:${level.name}"
                    val state = AppLog.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    val onceKey = opts.onceKey
                    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@logging
                    val everyNth = opts.everyNth
                    if (everyNth != null && state.counter.incrementAndGet() % Math.max(1, everyNth) != 0) {
                        return@logging
                    }
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample
                    ) {
                        return@logging
                    }
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@logging
                        }
                    }
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        if ("md_vm_vip_restore_fail" == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                        } else {
                            AppLog.emitWithState(level, TAG, opts, now, state, key, "md_vm_vip_restore_fail")
                        }
                    } else {
                        AppLog.emitWithState(level, TAG, opts, now, state, key, "md_vm_vip_restore_fail")
                    }
                }
            }
        }
    }

    /**
     * Results of refreshResult, matched in refreshAfterEnter: Success carries the new state,
     * Failure an error text, and ForceLogout the reason passed to requestReLoginVerified.
     */
    internal data class Success(val ui: MemberUiState)
    internal data class Failure(val error: String)
    internal data class ForceLogout(val reason: String)


    /**
     * retryable defaults to false; rawStatus is set only on results built by mapOrderToStatus.
     */
    data class PayOrderStatusResult(
        val scene: PayOrderScene,
        val message: String?,
        val retryable: Boolean = false,
        val rawStatus: String? = null,
    )
}
