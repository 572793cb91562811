/*
 * Refreshes the member subscription screen. It runs the pre-show bootstrap under the view model's
 * mutex, then maps the result to ForceLogout, to a Failure with a user-facing message, or to a
 * Success holding a MemberUiState built from the token store and the snapshot. A file-private gate
 * passes every log call through AppLog's per-key state before emitting. Any non-cancellation
 * exception becomes a Failure, while cancellation is rethrown.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import com.dormerex.NewTuner.domain.bootstrap.MemberPreShowBootstrap
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock

// Gated logging: level/toggle check, once / every-nth / sampling per key, burst budget, min interval and dedup.
private fun logGated(level: AppLog.Level, tag: String, opts: AppLog.Opts, message: () -> String) {
    val log = AppLog
    val cfg = log.cfg
    // Disabled logging, a level below the minimum or a tag toggled off returns before any key
    // state is created.
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return

    val now = System.currentTimeMillis()
    // Without an explicit key, state is shared per tag and level, for example
    // "MemberSubscriptionVM:WARN".
    val key = opts.key ?: "$tag:${level.name}"
    val state = log.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }

    val onceKey = opts.onceKey
    // onceKey lives in one global set, so a repeated onceKey returns here even when the state key
    // differs.
    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return

    val everyNth = opts.everyNth
    // The counter counts each call that reaches this check. With everyNth 3, only calls 3, 6 and 9
    // pass, and max keeps a zero or negative value from becoming the divisor.
    if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) return

    val sample = opts.sample ?: cfg.sampling[level]
    // A sample rate outside 0..1 is ignored. With 0.25, roughly one call in four passes.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return

    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        // Once burstWindowMs has passed since the window start, the window restarts and the tokens
        // refill to burstAllow.
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // getAndDecrement takes one token. When none was left, the decrement is undone so the
        // count stays at zero, and the call is counted as suppressed.
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }

    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    // The minimum interval is measured from state.lastTs, and a call inside it is counted as
    // suppressed without building the message.
    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
        state.suppressed.incrementAndGet()
    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        // The message is built only inside the dedup window, and text equal to the last one stored
        // for this key is suppressed.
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

internal suspend fun com.dormerex.NewTuner.ui.settings.MemberSubscriptionViewModel.refreshResult(): Any {
    return try {
        logGated(AppLog.Level.INFO, "MemberSubscriptionVM", AppLog.Opts()) { "md_vm_refresh_start" }

        val app = getApplication<Application>()

        // The mutex serializes bootstrap runs, so overlapping refreshes of this view model wait
        // for each other.
        val result = bootstrapMutex.withLock {
            MemberPreShowBootstrap.run(app)
        }

        when (result) {
            is MemberPreShowBootstrap.Result.ForceLogout -> MemberSubscriptionViewModel.ForceLogout(result.reason)

            is MemberPreShowBootstrap.Result.Error -> {
                val raw = result.message.orEmpty()
                val msg = raw.trim()

                logGated(AppLog.Level.WARN, "MemberSubscriptionVM", AppLog.Opts()) { "ms_bootstrap_error: ${msg}" }

                // A network-like phrase or a blank message maps to the no-connection text. The
                // English phrases are matched case-insensitively. Anything else maps to the
                // generic retry text.
                val friendly =
                    if (
                        msg.contains("网络") ||
                        msg.contains("network", true) ||
                        msg.contains("offline", true) ||
                        msg.contains("dns", true) ||
                        msg.contains("unresolved", true) ||
                        msg.contains("Unable to resolve host", true) ||
                        msg.contains("UnknownHost", true) ||
                        msg.contains("failed to connect", true) ||
                        msg.contains("timed out", true) ||
                        msg.contains("timeout", true)
                    ) {
                        "无网络连接"
                    } else if (msg.isBlank()) {
                        "无网络连接"
                    } else {
                        "系统错误，请稍后重试"
                    }

                MemberSubscriptionViewModel.Failure(friendly)
            }

            is MemberPreShowBootstrap.Result.Ok -> {
                val snapshot = result.snapshot

                // A throwing token read becomes null, so only the snapshot fields are used.
                val tokens = runCatching { tokenStore.read() }.getOrNull()

                val nickname = pickNickname(snapshot)

                // The order is a non-blank token email, then the identity email, then the member
                // email, then "-".
                val email =
                    tokens?.email?.takeIf { it.isNotBlank() }
                        ?: snapshot.identity.email
                        ?: snapshot.member.email
                        ?: "-"

                // Phone follows the same order and masks each source, but blank identity or member
                // phones are not skipped.
                val phone =
                    tokens?.phone?.takeIf { it.isNotBlank() }?.let { maskPhone(it) }
                        ?: snapshot.identity.phone?.let { maskPhone(it) }
                        ?: snapshot.member.phone?.let { maskPhone(it) }
                        ?: "-"

                val userId = pickUserId(tokens, snapshot)

                val sub = pickSub(snapshot)

                // Values carried on the bootstrap result take precedence over the snapshot's
                // member values.
                val vipLevel = result.vipLevel ?: snapshot.member.vipLevel
                val vipEndMs = result.vipEndMs ?: snapshot.member.vipEndAtMs

                val (vipLabel, vipEndText) = mapVip(vipLevel, vipEndMs)

                triggerVipRestore()

                // A soft error leaves the Success intact. It is logged under a fixed key at most
                // once per 1200 ms, with its first 120 characters as extras.
                result.firstError
                    ?.takeIf { it.isNotBlank() }
                    ?.let { we ->
                        logGated(
                            AppLog.Level.WARN,
                            "MemberSubscriptionVM",
                            AppLog.Opts(
                                key = "ms_vm_bootstrap_soft_warn",
                                minIntervalMs = 1200L,
                                extras = mapOf("why" to we.take(120)),
                            ),
                        ) {
                            "ms_vm_bootstrap_soft_warn"
                        }
                    }

                // nickname fills two positional slots of MemberUiState.
                MemberSubscriptionViewModel.Success(
                    MemberUiState(
                        false,
                        nickname,
                        vipLabel,
                        vipEndText,
                        phone,
                        email,
                        userId,
                        nickname,
                        sub,
                        null,
                        false,
                    )
                )
            }
        }

    } catch (e: Throwable) {
        // Rethrowing cancellation lets a cancelled refresh stop its coroutine instead of being
        // turned into a Failure.
        if (e is CancellationException) throw e
        logGated(AppLog.Level.ERROR, "MemberSubscriptionVM", AppLog.Opts(throwable = e)) { "md_vm_refresh_fatal" }

        // 统一兜底：除取消外的异常都转为 Failure
        MemberSubscriptionViewModel.Failure(e.message ?: "unknown")
    }
}
