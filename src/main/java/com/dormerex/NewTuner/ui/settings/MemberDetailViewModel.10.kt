/*
 * Triggers a VIP restore and logs its outcome, clears relogin and error flags in a UI state flow,
 * and runs the pre-show bootstrap when trusted time has moved far past the last stored trusted
 * wall clock. Both logging blocks read AppLog's shared config, per-key state map, once-key set and
 * last-message map. Each message passes, in order, the enable, level and toggle checks, the
 * once-key check, every-nth, sampling, burst tokens, minimum interval and dedup before
 * emitWithState is called. The bootstrap path returns a reason string, or null when nothing needs
 * reporting.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.auth.VipRestoreGuard
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.domain.bootstrap.MemberPreShowBootstrap
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.utils.TrustedTime
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class MemberDetailViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Within this class it is read and replaced only by clearReloginFlag.
     */
    private val _ui = MutableStateFlow(MemberUiState())

    suspend fun triggerVipRestore() {
        val ctx = getApplication<Application>()
        try {
            // The boolean result picks the INFO message key, and any non-cancellation exception
            // leads to the WARN path in the catch block.
            val restored = VipRestoreGuard.maybeRestoreByVip(ctx, ctx.getAppDataStore())
            val log = AppLog
            // The message is held in a lambda, so the string is chosen only when the dedup compare
            // or emission needs it.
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
                // Each key gets its state on first use, starting with a full burst of tokens and a
                // window that begins now.
                val state = log.states.getOrPut(key) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                val onceKey = opts.onceKey
                // The set's add returns false when the key is already present, so only the first
                // message carrying a given once-key gets through.
                if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@emit
                val everyNth = opts.everyNth
                // With everyNth = 3, counts 1 and 2 are dropped and 3 passes. Because of maxOf, a
                // value of zero or less becomes 1, and every message passes.
                if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@emit
                val sample = opts.sample ?: cfg.sampling[level]
                // A sample outside 0..1 is ignored. With a sample of 0.25, a message passes only
                // when the random draw is at most 0.25.
                if (sample != null && sample in 0.0..1.0 &&
                    ThreadLocalRandom.current().nextDouble() > sample
                ) return@emit
                if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                    // Once the window has elapsed, it restarts at now and the tokens are refilled.
                    if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                        state.windowStart.set(now)
                        state.tokens.set(cfg.burstAllow)
                    }
                    // The check reads the count before decrementing. With burstAllow = 2, the
                    // first two messages pass. The third reads 0, restores the count to 0 so it
                    // cannot sink below zero, and is counted as suppressed.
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
            // Cancellation is rethrown so that coroutine cancellation still propagates.
            if (t is CancellationException) throw t
            val log = AppLog
            val opts = AppLog.Opts(throwable = t)
            val level = AppLog.Level.WARN
            val cfg = log.cfg
            // A bare return leaves triggerVipRestore here, which is harmless because nothing
            // follows the catch block.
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
        // Any failure of refreshOnly becomes null.
        return runCatching { TrustedTime.refreshOnly(ctx) }.getOrNull()
    }

    fun clearReloginFlag(clearError: Boolean = true) {
        val cur = _ui.value
        // Returns early when there is nothing to change, which avoids pushing an identical state.
        // For example, with requireRelogin false, clearError true and error null, nothing is
        // written.
        if (!cur.requireRelogin && !(clearError && cur.error != null)) return

        _ui.value = cur.copy(
            requireRelogin = false,
            error = if (clearError) null else cur.error
        )
    }

    // Runs the pre-show bootstrap when trusted time is more than the threshold ahead of the last stored trusted wall clock.
    suspend fun maybeBootstrapByClockLead(): String? = withContext(Dispatchers.IO) {
        val ctx = getApplication<Application>()

        // Two hours, which is 7,200,000 ms.
        val thresholdMs = 2L * 60L * 60L * 1000L

        val last = runCatching {
            val prefs = ctx.getAppDataStore().data.first()
            // The stored value is in seconds, and it is null when the key is absent or the read
            // fails.
            prefs[PrefKeys.LAST_TRUSTED_WALLCLOCK_SEC]
        }.getOrNull()

        val nowTrusted = runCatching { TrustedTime.refreshOnly(ctx) }.getOrNull()

        // Without both readings no comparison is possible, so the bootstrap is skipped.
        if (last == null || nowTrusted == null) return@withContext null

        // For example, last = 1,000 s gives 1,000,000 ms. With nowTrusted = 8,300,000 the delta is
        // 7,300,000, which exceeds the threshold, so the bootstrap runs.
        val lastMs = last * 1000L
        val deltaMs = nowTrusted - lastMs
        if (deltaMs <= thresholdMs) return@withContext null

        // Ok maps to null, the same result as the skipped cases. A non-null result is the logout
        // reason or the error message.
        when (val r = MemberPreShowBootstrap.run(ctx)) {
            is MemberPreShowBootstrap.Result.Ok -> null
            is MemberPreShowBootstrap.Result.ForceLogout -> r.reason
            is MemberPreShowBootstrap.Result.Error -> r.message
        }
    }


}
