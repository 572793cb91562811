/*
 * Saves the personalized-recommendation switch, logs the change through AppLog's filtering steps,
 * applies it to ad personalization and warns the user when it is turned off. Everything runs in
 * order inside one coroutine launched on the given scope, so the DataStore write finishes before
 * logging, applying or showing the toast.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun personalizedRecommendSwitchEffect(scope: CoroutineScope, ctx: Context?, checked: Boolean) {
    scope.launch {
        // The context must be non-null: the !! throws inside the coroutine, before anything is
        // saved.
        ctx!!.getAppDataStore().edit { prefs -> prefs[PrefKeys.PERSONALIZED_RECOMMENDATION_ENABLED] = checked }
        // Rate-limited, sampled and de-duplicated INFO log under the "Settings" tag
        val message = { "PersonalizedRecommend -> $checked" }
        val level = AppLog.Level.INFO
        val opts = AppLog.Opts()
        val cfg = AppLog.cfg
        run logging@{
            // Leaves early when logging is off, the level ranks below the minimum, or the Settings
            // tag is disabled.
            if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("Settings", level)) {
                return@logging
            }
            val now = System.currentTimeMillis()
            val key = opts.key ?: "Settings:${level.name}"
            // Each key's state is created on first use with a full burst allowance and a window
            // starting now.
            val state = AppLog.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@logging
            val everyNth = opts.everyNth
            // With everyNth 3, only every third call passes; values below 1 act as 1.
            if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@logging
            val sample = opts.sample ?: cfg.sampling[level]
            if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                    ThreadLocalRandom.current().nextDouble() > sample) {
                return@logging
            }
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(now)
                    state.tokens.set(cfg.burstAllow)
                }
                // getAndDecrement returns the count before decrementing, so with burstAllow 2 the
                // third call in a window sees 0, gives its token back and is counted as
                // suppressed.
                if (state.tokens.getAndDecrement() <= 0) {
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return@logging
                }
            }
            val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            // A call that comes too soon is suppressed; inside the dedup window, only a message
            // equal to the key's last one is dropped.
            if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                state.suppressed.incrementAndGet()
            } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                val msg = message()
                if (msg == AppLog.lastMsgMap[key]) {
                    state.suppressed.incrementAndGet()
                } else {
                    AppLog.emitWithState(level, "Settings", opts, now, state, key, msg)
                }
            } else {
                AppLog.emitWithState(level, "Settings", opts, now, state, key, message())
            }
        }
        // Runs whether or not the log line was emitted, because return@logging only leaves the run
        // block.
        com.dormerex.NewTuner.ad.TakuPersonalization.apply(checked)
        // The long toast appears only when the switch is turned off.
        if (!checked) {
            Toast.makeText(
                    ctx,
                    "关闭个性化推荐将随机为您推荐广告，总体数量不会因此减少。",
                            Toast.LENGTH_LONG
                    )
                    .show()
        }
    }
}
