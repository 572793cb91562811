/*
 * Loads membership data for the subscription screen and publishes it as a single MemberUiState
 * through the ui StateFlow. refreshAfterEnter uses the busy flag so that only one non-forced
 * refresh runs at a time. Each refresh refreshes the session, fetches the me response (required)
 * and the sub status (optional) on the IO dispatcher, and reduces them to one of three outcomes:
 * Success, Failure or ForceLogout. Each outcome updates state or requests re-login, then writes
 * one log line. That log line passes through AppLog's shared per-key filter state for once,
 * every-Nth, sampling, burst, minimum-interval and dedup checks.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 会员订阅页 ViewModel
 *
 * - 日志 message 使用“稳定前缀 + 短横线业务语义”（例如 ："md_vm_xxx"），便于 dedup/聚合。
 */
class MemberSubscriptionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Used as the log tag, and as the prefix of the default rate-limit key, such as
     * "MemberSubscriptionVM:WARN", whenever Opts carries no key.
     */
    private val TAG = "MemberSubscriptionVM"

    private val appCtx = application.applicationContext

    private val authRepo = AuthRepository(appCtx)
    private val membershipRepo = MembershipRepository(appCtx)

    /**
     * Only this class writes to it, and every refresh replaces the whole state rather than copying
     * it, so fields from the previous load are cleared while loading or on failure.
     */
    private val _ui = MutableStateFlow<MemberUiState>(MemberUiState())
    val ui: StateFlow<MemberUiState> = _ui.asStateFlow()

    /**
     * Set by the compare-and-set in refreshAfterEnter and cleared at the end of the launched
     * coroutine.
     */
    private val busy = AtomicBoolean(false)

    /**
     * Carries the error text from toUiError; it is one of the three results the IO block can
     * return, alongside Success and ForceLogout.
     */
    private data class Failure(val error: String)

    /**
     * A forced call runs even while another refresh is in flight and does not set busy itself, but
     * it still clears busy when it finishes.
     */
    fun refreshAfterEnter(force: Boolean = false) {
        // With force=false and busy=false, the compare-and-set flips busy to true and the call
        // proceeds; if busy is already true, the compare-and-set fails and only the skip log below
        // runs. When force=true, short-circuiting skips the compare-and-set entirely.
        val shouldCall = force || busy.compareAndSet(false, true)
        if (!shouldCall) {
            // 日志输出前依次经过 once / everyNth / 采样 / 突发限流 / 最小间隔 / 去重过滤
            val opts = AppLog.Opts(key = "md_vm_refresh_dup", minIntervalMs = 1_000L)
            val level = AppLog.Level.DEBUG
            val cfg = AppLog.cfg
            // The cheap gates come first, so a disabled config, a level below the minimum, or a
            // tag toggled off returns before any per-key state is created.
            if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(TAG, level)) return
            val now = System.currentTimeMillis()
            // An explicit key is set here, so skip messages get their own KeyState instead of
            // sharing "MemberSubscriptionVM:DEBUG".
            val key = opts.key ?: "$TAG:${level.name}"
            val state = AppLog.states.getOrPut(key) {
                // A new key starts with a full bucket of burstAllow tokens and a window that
                // begins now.
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            // If add returns false, the once-key was already recorded, so the log is dropped.
            opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
            // With everyNth = 3, the counter values 1 and 2 are dropped and 3 is emitted; maxOf
            // makes 0 or a negative value mean every call.
            opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return }
            val sample = opts.sample ?: cfg.sampling[level]
            // With a sample of 0.25, a draw above 0.25 drops the line, so about three in four are
            // dropped; values outside 0..1 disable sampling.
            if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                // Once burstWindowMs has passed since the window start, the window restarts and
                // the bucket refills.
                if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(now)
                    state.tokens.set(cfg.burstAllow)
                }
                // With burstAllow = 3, three calls take the tokens from 3 down to 0. A fourth call
                // reads 0 and decrements to -1, so the increment puts the count back to 0 and the
                // call is counted as suppressed.
                if (state.tokens.getAndDecrement() <= 0) {
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return
                }
            }
            val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            // With minIntervalMs = 1000 and lastTs 400 ms ago, the line is suppressed.
            if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                state.suppressed.incrementAndGet()
                return
            }
            val msg = "md_vm_refresh_skip"
            // A message is suppressed only if it has the same text as the last one on this key and
            // falls within the dedup window.
            if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && msg == AppLog.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
                return
            }
            AppLog.emitWithState(level, TAG, opts, now, state, key, msg)
            // Returning here keeps a skipped call from launching a second coroutine.
            return
        }
        viewModelScope.launch {
            // Replacing the whole state clears any earlier error and data while the load runs.
            _ui.value = MemberUiState(isLoading = true, error = null)

            // The block evaluates to Success, Failure or ForceLogout, using labelled returns for
            // the two early exits.
            val result = withContext(Dispatchers.IO) {

                // 1) forceRefreshSession（强刷 accessToken + me）
                authRepo.forceRefreshSession("member_enter")

                // 2) me（必须）
                val meResp = authRepo.me()

                // If raw() throws, the refresh is not failed: meJson becomes null, rawJson ends up
                // null, and a warning is logged at most once per 5 s under its own key.
                val meJson = try {
                    meResp.raw()
                } catch (e: Exception) {
                    AppLog.call(
                        "md_vm_me_raw_fail",
                        AppLog.Level.WARN,
                        TAG,
                        AppLog.Opts(minIntervalMs = 5_000L, key = "md_vm_me_raw_fail")
                    ) { "md_vm_me_raw_fail: parseRaw error -> can_open_browser/interval_* will be null" }

                    null
                }

                // A null result ends the IO block early, and the forceLogout flag on the response
                // decides between re-login and a plain error.
                val me = meResp.getOrNullWithForceLogout() ?: run {
                    return@withContext if (meResp.forceLogout) {
                        // If forceLogoutUiText yields null, the built-in text is used instead.
                        ForceLogout(forceLogoutUiText(meResp.apiMessage) ?: "登录已失效，请重新登录后重试")
                    } else {
                        Failure(meResp.toUiError("加载会员信息失败"))
                    }
                }

                // 3) substatus（可选）
                val subResp = membershipRepo.getSubStatus()
                // A null sub is passed on to the mapping, so a failed sub status still yields
                // Success, and its force-logout flag is not consulted here.
                val sub = subResp.getOrNullWithForceLogout()

                // map to ui-state
                val ui = me.toMemberUiState(sub).copy(
                    rawJson = meJson,
                )

                Success(ui)
            }

            // Runs back on viewModelScope's dispatcher, which is the main thread by default, so
            // the StateFlow writes below happen there.
            when (result) {
                is Success -> {
                    _ui.value = result.ui
                    // Default Opts means the key is "MemberSubscriptionVM:INFO" and the minimum
                    // interval falls back to cfg.defaultMinIntervalMs.
                    run log@{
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
                    // Only error is set, so every other field reverts to its MemberUiState
                    // default.
                    _ui.value = MemberUiState(isLoading = false, error = result.error)
                    // This key, "MemberSubscriptionVM:WARN", is shared with the ForceLogout
                    // branch, so both spend the same burst tokens and interval; dedup still
                    // separates them because the message texts differ.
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
                        val msg = "md_vm_refresh_done_fail"
                        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && msg == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                            return@log
                        }
                        AppLog.emitWithState(level, TAG, opts, now, state, key, msg)
                    }
                }

                is ForceLogout -> {
                    // _ui is not written in this branch, so it keeps isLoading = true from the
                    // start of the refresh.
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
                        // Emitted under the same WARN key state as md_vm_refresh_done_fail.
                        val msg = "md_vm_refresh_done_force_logout"
                        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs && msg == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                            return@log
                        }
                        AppLog.emitWithState(level, TAG, opts, now, state, key, msg)
                    }
                }
            }

            // Cleared only after the result has been published and logged, so a non-forced call
            // arriving before then is skipped.
            busy.set(false)
        }
    }
}
