/*
 * Reacts to member navigation events by running a one-time relogin sequence. The shared
 * reloginFired state gates it: once that state is set, every later event is dropped, and only
 * RequireReLogin sets it. That branch shows a toast, writes one info log through AppLog's filters
 * using shared per-key state, then calls onRequireReLogin.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.settings.MemberSubscriptionViewModel.MemberNavEvent

import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.FlowCollector

// Handles relogin navigation events and shows a user-facing toast once.
internal class ReloginEventCollector(
    private val context: Context,
    private val onRequireReLogin: () -> Unit,
    private val reloginFired: MutableState<Boolean>
) : FlowCollector<MemberNavEvent> {
    override suspend fun emit(value: MemberNavEvent) {
        // Checked before the event type, so after the first relogin every event of any type is
        // ignored.
        if (reloginFired.value) return
        when (value) {
            is MemberNavEvent.RequireReLogin -> {
                // Set before the toast and callback so that a second RequireReLogin arriving later
                // returns at the guard.
                reloginFired.value = true
                Toast.makeText(context, "登录状态已失效，请重新登录", Toast.LENGTH_SHORT).show()
                // Kept as a lambda so the string is only built when a log line is actually
                // compared or emitted.
                val message = { "ms_ui_require_relogin:${value.reason}" }
                val level = AppLog.Level.INFO
                val opts = AppLog.Opts()
                val cfg = AppLog.cfg
                // Info log with once-key, every-nth, sampling, burst, min-interval and dedup filtering
                run log@{
                    if (!(cfg.enabled && level.pri >= cfg.minLevel.pri &&
                            cfg.toggleProvider.enabled("MemberSubscriptionPage", level))
                    ) return@log
                    val now = System.currentTimeMillis()
                    // With no explicit key, all info logs from this tag share one state, keyed
                    // MemberSubscriptionPage:INFO.
                    val key = opts.key ?: "MemberSubscriptionPage:${level.name}"
                    val states: ConcurrentMap<String, AppLog.KeyState> = AppLog.states
                    val state = states.getOrPut(key) {
                        AppLog.KeyState(
                            tokens = AtomicInteger(cfg.burstAllow),
                            windowStart = AtomicLong(now)
                        )
                    }
                    val onceKey = opts.onceKey
                    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@log
                    val everyNth = opts.everyNth
                    // Lets only every nth call per key through; e.g. everyNth 3 passes calls 3, 6
                    // and 9, and values below 1 act as 1.
                    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@log
                    val sample = opts.sample ?: cfg.sampling[level]
                    // A sampling rate outside 0..1 is ignored rather than treated as always or
                    // never.
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample
                    ) return@log
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        // Token bucket: with burstAllow 3, three calls per window pass; a fourth
                        // reads 0, restores the token and counts as suppressed.
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@log
                        }
                    }
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        val msg = message()
                        if (msg == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                        } else {
                            AppLog.emitWithState(level, "MemberSubscriptionPage", opts, now, state, key, msg)
                        }
                    } else {
                        AppLog.emitWithState(level, "MemberSubscriptionPage", opts, now, state, key, message())
                    }
                }
                // Runs whatever the logging outcome, since return@log only leaves the run block.
                onRequireReLogin()
            }
        }
    }
}
