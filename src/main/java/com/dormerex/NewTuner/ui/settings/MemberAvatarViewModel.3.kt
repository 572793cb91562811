package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.utils.TrustedTime
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.first

class MemberAvatarViewModel(app: Application) : AndroidViewModel(app) {
  companion object {
    private const val TAG = "MemberAvatarVM"
  }

  // Decides from the stored wall-clock value and a fresh trusted-time reading whether
  // the avatar needs pre-bootstrap; more than two hours between them means it does.
  private suspend fun needsPreBootstrapByTrustedTime(): Boolean {
    // Writes to AppLog under TAG with default options, honouring its enable, once,
    // every-nth, sampling, burst, min-interval and de-duplication rules.
    fun logDecision(level: AppLog.Level, message: () -> String) {
      val log = AppLog
      val opts = AppLog.Opts()
      val cfg = log.cfg
      if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(TAG, level)) return
      val nowMs = System.currentTimeMillis()
      val key = opts.key ?: "$TAG:${level.name}"
      val state = log.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(nowMs))
      }
      val onceKey = opts.onceKey
      if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
      val everyNth = opts.everyNth
      // maxOf guards against a zero or negative divisor.
      if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return
      val sample = opts.sample ?: cfg.sampling[level]
      // A sample rate outside 0..1 is ignored.
      if (sample != null && sample >= 0.0 && sample <= 1.0 &&
        ThreadLocalRandom.current().nextDouble() > sample
      ) return
      if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (nowMs - state.windowStart.get() >= cfg.burstWindowMs) {
          state.windowStart.set(nowMs)
          state.tokens.set(cfg.burstAllow)
        }
        // Decrement-then-restore keeps the token count from drifting below zero while throttled.
        if (state.tokens.getAndDecrement() <= 0) {
          state.tokens.incrementAndGet()
          state.suppressed.incrementAndGet()
          return
        }
      }
      val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
      if (minIntervalMs > 0L && nowMs - state.lastTs.get() < minIntervalMs) {
        state.suppressed.incrementAndGet()
      } else if (cfg.dedupWindowMs > 0L && nowMs - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        // The message is built only when it must be compared or emitted.
        val msg = message()
        if (msg == log.lastMsgMap[key]) {
          state.suppressed.incrementAndGet()
        } else {
          log.emitWithState(level, TAG, opts, nowMs, state, key, msg)
        }
      } else {
        log.emitWithState(level, TAG, opts, nowMs, state, key, message())
      }
    }

    val app = getApplication<Application>()
    val lastRealWall = runCatching {
      app.getAppDataStore().data.first()[PrefKeys.LAST_TRUSTED_WALLCLOCK_SEC]
    }.getOrNull()
    val now = runCatching { TrustedTime.refreshOnly(app) }.getOrNull()
    // A missing key or a failed read of either value means no pre-bootstrap.
    if (lastRealWall == null || now == null) {
      logDecision(AppLog.Level.DEBUG) {
        "md_avatar_pre_t_skip base=${lastRealWall != null} now=${now != null}"
      }
      return false
    }
    // Stored value is seconds and is scaled to milliseconds, so span is in milliseconds only if
    // the trusted time is too; a negative span means no bootstrap.
    val span = now - (lastRealWall * 1000L)
    // Threshold is 7,200,000 ms; a span of exactly two hours does not count.
    val need = span > (2 * 60 * 60 * 1000L)
    logDecision(AppLog.Level.INFO) { "md_avatar_pre_t_decide need=$need span=$span" }
    return need
  }

}
