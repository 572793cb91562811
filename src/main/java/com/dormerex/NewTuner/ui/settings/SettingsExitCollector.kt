/*
 * Answers settings exit requests: it picks the detail navigation controller for the current mode,
 * lets any route but Temperament leave at once, and asks the Temperament coordinator otherwise.
 * When leaving is allowed, it clears the desired detail route and, in single-pane mode, waits a
 * frame before resetting the single stack to its root. The request's result is completed with the
 * decision even if the leave steps throw. logError writes errors through AppLog's shared state and
 * gating rules.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.navigation.NavHostController

import com.dormerex.NewTuner.logging.AppLog

import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * 订阅 SettingsExitController 的退出请求。
 */
class SettingsExitCollector(
    private val isSplit: Boolean,
    private val rightNav: NavHostController,
    private val singleNav: NavHostController,
    private val scope: CoroutineScope,
    private val temperamentLeaveCoordinator: TemperamentLeaveCoordinatorViewModel,
    private val routeSyncVm: SettingsRouteSyncViewModel,
    private val leavingByUser: MutableState<Boolean>,
    private val desiredDetailRouteName: State<String?>,
    private val lastKnownDetail: MutableState<String?>
) : FlowCollector<SettingsExitController.Request> {

    override suspend fun emit(value: SettingsExitController.Request) {
        val detailNavForExit = if (isSplit) rightNav else singleNav
        val beforeRoute = detailNavForExit.currentBackStackEntry?.destination?.route

        // A throw from the coordinator counts as a refusal, so the request is still answered with
        // false.
        val canExit = try {
            if (beforeRoute != "Temperament") true
            else temperamentLeaveCoordinator.requestLeave(
                TemperamentLeaveCoordinatorViewModel.Intent.ExitSettingsToTab(value.targetTabIndex)
            )
        } catch (t: Throwable) {
            logError("SettingsNav") { "[exit] request failed: $t" }
            false
        }

        try {
        if (canExit) {
            leaveSettingsAndClearDesired(
                routeSyncVm = routeSyncVm,
                leavingByUser = leavingByUser,
                desiredDetailRouteName = desiredDetailRouteName,
                lastKnownDetail = lastKnownDetail,
                reason = "exit-to-tab=${value.targetTabIndex} route=$beforeRoute"
            )

            if (!isSplit) {
                // Waits for the next frame before resetting the single stack to its root.
                withFrameNanos { }
                resetSingleToRoot(singleNav = singleNav, reason = "exit-to-tab=${value.targetTabIndex}")
            }
        }
        } finally {

        // This sits in finally so the caller is never left waiting, and runCatching keeps a
        // failure to complete from escaping emit.
        runCatching { value.result.complete(canExit) }
        }
    }

    /**
     * 按 AppLog 的开关、采样、限流与去重规则输出一条 ERROR 日志。
     */
    private fun logError(tag: String, message: () -> String) {
        val level = AppLog.Level.ERROR
        val opts = AppLog.Opts()
        val cfg = AppLog.cfg
        // Returns early when logging is off, the level is below the minimum, or logging is turned
        // off for this tag.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return

        val now = System.currentTimeMillis()
        val key = opts.key ?: "$tag:${level.name}"
        // Per-key state starts with a full burst of tokens and a window that begins now.
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }

        val onceKey = opts.onceKey
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return

        val everyNth = opts.everyNth
        // With everyNth 3, only calls 3, 6 and 9 pass, and max guards against a zero divisor.
        if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) return

        val sample = opts.sample ?: cfg.sampling[level]
        // Samples outside 0 to 1 are ignored, and a sample of 0.25 lets about one call in four
        // through.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return

        // 突发窗口内按令牌限流
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // getAndDecrement returns the old count: with burstAllow 5, the sixth call in a window
            // reads 0, restores the token and is suppressed.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }

        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // The message lambda runs only when dedup compares it or it is emitted, and a repeat
        // within the dedup window is suppressed.
        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            val msg = message()
            if (msg == AppLog.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                AppLog.emitWithState(level, tag, opts, now, state, key, msg)
            }
        } else {
            AppLog.emitWithState(level, tag, opts, now, state, key, message())
        }
    }
}
