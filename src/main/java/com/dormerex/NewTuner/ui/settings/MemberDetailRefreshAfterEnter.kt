/*
 * Builds the member detail screen state when the page is entered and returns it with a flag
 * telling whether the bootstrap refresh ran. Without force and with no pending refresh flag, the
 * state comes from the local profile snapshot plus stored tokens. Otherwise
 * MemberPreShowBootstrap.run decides between a force-logout result, a snapshot-based state
 * carrying an error message, or a fresh state. The fresh state clears the pending flag and starts
 * a VIP restore. logMemberDetail gates each log line through AppLog's switches and per-key
 * throttling state before the message lambda is evaluated.
 */
package com.dormerex.NewTuner.ui.settings

import com.dormerex.NewTuner.domain.bootstrap.MemberPreShowBootstrap
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max

/**
 * MemberDetail 进入页面后的刷新：
 *  - 非强制且无需刷新时，直接用本地 profile 快照与 token 构造 UiState；
 *  - 否则执行 [MemberPreShowBootstrap.run]，按结果返回 ForceLogout / 带错误信息的 Success / Success，
 *    成功时清除待刷新标记并触发 triggerVipRestore。
 *
 * 返回值第二项表示是否走了 bootstrap 刷新；异常时返回 Failure 与 false。
 */
internal suspend fun MemberDetailViewModel.refreshAfterEnter(
    force: Boolean
): Pair<Any, Boolean> {

    // Cancellation is rethrown below so coroutine cancellation is not turned into a Failure state.
    try {
        // 非强制刷新且无需刷新时，直接使用本地缓存
        if (!force && !getMemberNeedsRefresh()) {
            val snap = profileStore.readNow()
            // A failing token read becomes null, so every field below falls back to the snapshot
            // alone.
            val tokens = runCatching { tokenStore.read() }.getOrNull()
            val nickname = pickNickname(snap)
            // Only the token value is checked for blankness; the snapshot emails are taken as-is
            // once non-null, and "-" is shown only when every source is null.
            val email = tokens?.email?.takeUnless { it.isBlank() }
                ?: snap.identity.email ?: snap.member.email ?: "-"
            // Phone uses the same source order as email, masking whichever value wins.
            val phone = tokens?.phone?.takeUnless { it.isBlank() }?.let { maskPhone(it) }
                ?: snap.identity.phone?.let { maskPhone(it) }
                ?: snap.member.phone?.let { maskPhone(it) }
                ?: "-"
            val userId = pickUserId(tokens, snap)
            val sub = pickSub(snap)
            val vip = mapVip(snap.member.vipLevel, snap.member.vipEndAtMs)

            logMemberDetail(AppLog.Level.INFO, AppLog.Opts()) { "md_vm_refresh_use_cache" }
            return MemberDetailViewModel.Success(
                MemberUiState(
                    loading = false,
                    nickname = nickname,
                    memberType = vip.first,
                    expireDateText = vip.second,
                    phone = phone,
                    email = email,
                    usernameId = userId,
                    displayName = nickname,
                    subId = sub,
                    error = null
                )
            ) to false
        }

        logMemberDetail(AppLog.Level.INFO, AppLog.Opts()) { "md_vm_refresh_start" }

        // The bootstrap receives the Application rather than a screen context.
        val app = getApplication<android.app.Application>()
        val preShow = MemberPreShowBootstrap.run(app)
        return when (preShow) {
            is MemberPreShowBootstrap.Result.ForceLogout -> {
                // The second item is true because the bootstrap ran, even though no UI state is
                // built.
                MemberDetailViewModel.ForceLogout(preShow.reason) to true
            }

            is MemberPreShowBootstrap.Result.Error -> {
                // 兜底：预加载失败时用本地快照展示，并带上错误信息
                val snap = profileStore.readNow()
                val tokens = runCatching { tokenStore.read() }.getOrNull()
                val nickname = pickNickname(snap)
                val email = tokens?.email?.takeUnless { it.isBlank() }
                    ?: snap.identity.email ?: snap.member.email ?: "-"
                val phone = tokens?.phone?.takeUnless { it.isBlank() }?.let { maskPhone(it) }
                    ?: snap.identity.phone?.let { maskPhone(it) }
                    ?: snap.member.phone?.let { maskPhone(it) }
                    ?: "-"
                val userId = pickUserId(tokens, snap)
                val sub = pickSub(snap)
                val vip = mapVip(snap.member.vipLevel, snap.member.vipEndAtMs)
                // The Error branch still returns Success so the page renders from cached data,
                // with the bootstrap message shown in the error field.
                MemberDetailViewModel.Success(
                    MemberUiState(
                        loading = false,
                        nickname = nickname,
                        memberType = vip.first,
                        expireDateText = vip.second,
                        phone = phone,
                        email = email,
                        usernameId = userId,
                        displayName = nickname,
                        subId = sub,
                        error = preShow.message
                    )
                ) to true
            }

            is MemberPreShowBootstrap.Result.Ok -> {
                val snap = preShow.snapshot
                val tokens = runCatching { tokenStore.read() }.getOrNull()
                val nickname = pickNickname(snap)
                val email = tokens?.email?.takeUnless { it.isBlank() }
                    ?: snap.identity.email ?: snap.member.email ?: "-"
                val phone = tokens?.phone?.takeUnless { it.isBlank() }?.let { maskPhone(it) }
                    ?: snap.identity.phone?.let { maskPhone(it) }
                    ?: snap.member.phone?.let { maskPhone(it) }
                    ?: "-"
                val userId = pickUserId(tokens, snap)
                val sub = pickSub(snap)
                // Bootstrap VIP values override the snapshot only when non-null; for example,
                // vipLevel 2 from the bootstrap with a null vipEndMs pairs level 2 with the
                // snapshot's end time.
                val effectiveVipLevel = preShow.vipLevel ?: snap.member.vipLevel
                val effectiveVipEndMs = preShow.vipEndMs ?: snap.member.vipEndAtMs
                val vip = mapVip(effectiveVipLevel, effectiveVipEndMs)
                // Clearing the flag only on Ok means a later non-forced entry after an Error
                // branch still runs the bootstrap again.
                setMemberNeedsRefresh(false)

                triggerVipRestore()

                MemberDetailViewModel.Success(
                    MemberUiState(
                        loading = false,
                        nickname = nickname,
                        memberType = vip.first,
                        expireDateText = vip.second,
                        phone = phone,
                        email = email,
                        usernameId = userId,
                        displayName = nickname,
                        subId = sub,
                        error = null
                    )
                ) to true
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        logMemberDetail(AppLog.Level.ERROR, AppLog.Opts(throwable = e)) { "md_vm_refresh_fatal" }

        // Any other throwable ends here as Failure, with false as the second item.
        return MemberDetailViewModel.Failure(mapThrowableToUserMessage(e)) to false
    }
}

/**
 * 按 AppLog 配置（开关、级别、once/everyNth、采样、突发限流、最小间隔、去重）输出 "MemberDetailVM" 日志。
 */
private inline fun logMemberDetail(level: AppLog.Level, opts: AppLog.Opts, message: () -> String) {
    val cfg = AppLog.cfg
    // All level and toggle checks run before any state or message work, so disabled logs cost
    // nothing.
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("MemberDetailVM", level)) {
        return
    }
    val now = System.currentTimeMillis()
    // Without an explicit key, all calls at one level share a single throttle state.
    val key = opts.key ?: "MemberDetailVM:${level.name}"
    val state = AppLog.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    // onceKeys.add returns false for a key already seen, so each onceKey logs at most once per
    // process.
    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
    // With everyNth = 3 the shared counter yields 1, 2 (dropped) and 3 (logged); values below 1
    // are treated as 1.
    opts.everyNth?.let { if (state.counter.incrementAndGet() % max(1, it) != 0) return }
    val sample = opts.sample ?: cfg.sampling[level]
    // Sample values outside 0..1 disable sampling; with 0.25 about a quarter of calls pass.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) {
        return
    }
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        // The window resets lazily on the first call after it expires, refilling tokens to
        // burstAllow.
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // With burstAllow = 2, the first two calls take tokens 2→1→0; the third reads 0, puts the
        // token back and counts as suppressed.
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    // A per-call minIntervalMs overrides the configured default.
    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
        state.suppressed.incrementAndGet()
    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        // The message is built only inside the dedup window, where it must be compared with the
        // last text emitted for this key.
        val msg = message()
        if (msg == AppLog.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
        } else {
            AppLog.emitWithState(level, "MemberDetailVM", opts, now, state, key, msg)
        }
    } else {
        // Outside the dedup window the message is emitted without comparison.
        AppLog.emitWithState(level, "MemberDetailVM", opts, now, state, key, message())
    }
}
