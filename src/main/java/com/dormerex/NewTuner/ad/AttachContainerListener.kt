/*
 * Waits for targetView to be attached to a window, then logs a debug message through AppLog's
 * throttling gates and asks the splash ad manager to show its ad on the main dispatcher. The
 * listener unregisters itself on the first attach, so it fires once per registration. Each gate
 * exits only the logging block, so a suppressed log never stops the show call.
 */
package com.dormerex.NewTuner.ad

import android.app.Activity
import android.view.View
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AttachContainerListener(
    private val targetView: View,
    private val manager: WelcomeSplashAdManager,
    private val activity: Activity
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        // Removing the listener before doing anything else keeps later reattachments of targetView
        // from triggering another show attempt.
        targetView.removeOnAttachStateChangeListener(this)
        val log = AppLog
        val opts = AppLog.Opts(
            "WelcomeSplash_container_attached_try_show",
            2000L,
            null,
            null,
            null,
            mapOf("placementId" to manager.placementId)
        )
        val level = AppLog.Level.DEBUG
        val cfg = log.cfg
        run logging@{
            if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
                !cfg.toggleProvider.enabled("WelcomeSplash", level)
            ) {
                return@logging
            }
            val now = System.currentTimeMillis()
            // When opts.key is null, every WelcomeSplash DEBUG message shares one state entry, so
            // the counters and limits apply across all of them.
            val stateKey = opts.key ?: "WelcomeSplash:${level.name}"
            val states: ConcurrentMap<String, AppLog.KeyState> = log.states
            val state = states.getOrPut(stateKey) {
                AppLog.KeyState(
                    tokens = AtomicInteger(cfg.burstAllow),
                    windowStart = AtomicLong(now)
                )
            }
            val onceKey = opts.onceKey
            if (onceKey != null && !AppLog.onceKeys.add(onceKey)) {
                return@logging
            }
            val everyNth = opts.everyNth
            // With everyNth = 3, counts 1 and 2 are dropped and count 3 passes. maxOf makes a
            // value of 0 or below act as 1, which avoids dividing by zero.
            if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) {
                return@logging
            }
            // Random sampling: drop when the roll exceeds a valid sample rate
            val sample = opts.sample ?: cfg.sampling[level]
            if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                ThreadLocalRandom.current().nextDouble() > sample
            ) {
                return@logging
            }
            // Token bucket refilled once per burst window
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(now)
                    state.tokens.set(cfg.burstAllow)
                }
                // getAndDecrement returns the old value. With burstAllow 5, the sixth call in a
                // window reads 0, restores the count, and is counted as suppressed.
                if (state.tokens.getAndDecrement() <= 0) {
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return@logging
                }
            }
            val message = "container attached -> try showIfPossible()"
            val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            // Anything within minIntervalMs of state.lastTs is suppressed, even if its text
            // differs.
            if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                state.suppressed.incrementAndGet()
            } else if (cfg.dedupWindowMs > 0L &&
                now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                message == log.lastMsgMap[stateKey]
            ) {
                // Same message repeated inside the dedup window
                state.suppressed.incrementAndGet()
            } else {
                log.emitWithState(level, "WelcomeSplash", opts, now, state, stateKey, message)
            }
        }
        // Dispatchers.Main.immediate runs showIfPossible at once when the code is already on the
        // main thread, where attach callbacks arrive, instead of posting it.
        manager.scope.launch(Dispatchers.Main.immediate) {
            manager.showIfPossible(activity)
        }
    }

    override fun onViewDetachedFromWindow(v: View) {
    }
}
