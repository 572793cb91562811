/*
 * Tries to restore VIP status through VipRestoreGuard and logs the outcome, running AppLog's
 * gating steps inline against AppLog's shared per-key state maps. A restore or skip is logged at
 * INFO, and any exception from the data store or the restore is caught and logged at WARN with the
 * throwable attached. Each entry passes, in order, the enabled and level checks, a once key,
 * every-Nth counting, sampling, a burst token bucket, a minimum interval and a duplicate-message
 * window before emitWithState writes it. The class also declares small result, navigation event
 * and pay status types.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.data.auth.VipRestoreGuard
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.StateFlow

class MemberSubscriptionViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "MemberSubscriptionVM"
    }

    val ui: StateFlow<MemberUiState> = _ui

    /**
     * 尝试通过 VipRestoreGuard 恢复 VIP 状态，并记录结果。
     */
    suspend fun triggerVipRestore() {
        val app = getApplication<Application>()
        // Any exception thrown while reading the data store or restoring skips the INFO path and
        // goes to onFailure instead.
        runCatching {
            val dataStore = app.getAppDataStore()
            val restored = VipRestoreGuard.maybeRestoreByVip(app, dataStore)
            // Kept as a lambda so the text is only built when the dedup check or an emit actually
            // needs it.
            val message = { if (restored) "md_vm_vip_restore_ok" else "md_vm_vip_restore_skip" }
            val level = AppLog.Level.INFO
            val opts = AppLog.Opts()
            val cfg = AppLog.cfg
            // Cheap global checks come first; if they fail, no per-key state is created or
            // touched.
            if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled(TAG, level)) {
                run logging@{
                    val now = System.currentTimeMillis()
                    // Without an explicit key, every INFO entry from this tag shares the state
                    // "MemberSubscriptionVM:INFO".
                    val key = opts.key ?: "$TAG:${level.name}"
                    // A new key starts with a full token bucket whose window begins now.
                    val state = AppLog.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    val onceKey = opts.onceKey
                    // add returns false when the once key is already in the set, so that key logs
                    // at most once while the set holds it.
                    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@logging
                    val everyNth = opts.everyNth
                    // With everyNth = 3 the counter goes 1, 2 (dropped), 3 (kept); Math.max turns
                    // zero or negative values into 1, which keeps every entry.
                    if (everyNth != null && state.counter.incrementAndGet() % Math.max(1, everyNth) != 0) {
                        return@logging
                    }
                    val sample = opts.sample ?: cfg.sampling[level]
                    // A sample of 0.25 keeps about one entry in four; values outside 0 to 1
                    // disable sampling rather than dropping entries.
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample
                    ) {
                        return@logging
                    }
                    // 突发限流：窗口到期时重置令牌，令牌用尽则抑制
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        // Once the window has elapsed, the bucket refills to burstAllow. With
                        // burstAllow 5 and a 1000 ms window, the sixth entry inside one second is
                        // suppressed.
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            // getAndDecrement has already pushed an empty bucket to -1; adding one
                            // back keeps it at zero.
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@logging
                        }
                    }
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    // Entries closer than minIntervalMs to the key's stored last timestamp are
                    // counted as suppressed, not written.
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
            // The failure path uses WARN, so its default key and state are separate from the INFO
            // ones.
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
                        // The failure text is a fixed string, so it is compared directly without a
                        // lambda.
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

    private data class Success(val ui: MemberUiState)
    private data class Failure(val error: String)
    private data class ForceLogout(val reason: String)

    /**
     * Navigation events from this screen; RequireReLogin carries the reason text.
     */
    interface MemberNavEvent {
        data class RequireReLogin(val reason: String) : MemberNavEvent
    }

    /**
     * retryable defaults to false and rawStatus to null when only the scene and message are given.
     */
    data class PayOrderStatusResult(
        val scene: PayOrderScene,
        val message: String?,
        val retryable: Boolean = false,
        val rawStatus: String? = null,
    )
}
