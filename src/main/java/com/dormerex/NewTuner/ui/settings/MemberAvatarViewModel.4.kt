/*
 * Backs the member-avatar settings screen with failure classification, avatar URL persistence and
 * forced logout. forceLogoutWithBackup runs a backup-preserving cleanup for every BackupPref group
 * and then publishes a UI state that asks for relogin. The two predicates sort throwables into
 * network-unreachable or HTTP 401/403. Logging goes through logGated, which reads the shared
 * AppLog config and per-key state to drop or throttle messages before emitting.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.data.auth.AuthCleanup
import com.dormerex.NewTuner.data.auth.BackupPref
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import retrofit2.HttpException

class MemberAvatarViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the current screen state; forceLogoutWithBackup replaces it with a fresh object, so
     * any earlier field values are dropped.
     */
    private val _ui = MutableStateFlow(MemberAvatarUiState())

    /**
     * 备份清理登出：
     * - 按 BackupPref 全部分组执行带备份的清理
     * - 无论清理成功与否，都显示登录弹框并带上原因
     */
    private suspend fun forceLogoutWithBackup(reason: String) {
        // Cleanup errors are caught and logged so the relogin state below is still published.
        try {
            val ctx = getApplication<Application>()
            val ds = ctx.getAppDataStore()
            // 备份集合：全部分组
            val checked = BackupPref.entries.toSet()
            AuthCleanup.clearAllWithBackup(ctx, ds, checked)
            logGated(AppLog.Level.INFO, AppLog.Opts()) { "md_avatar_force_logout_cleanup_ok" }
        } catch (t: Throwable) {
            logGated(AppLog.Level.WARN, AppLog.Opts(throwable = t)) { "md_avatar_force_logout_cleanup_fail" }
        }
        // 显示登录弹框并提示原因
        _ui.value = MemberAvatarUiState(
            loading = false,
            error = reason,
            requireRelogin = true
        )
    }

    /**
     * Only the thrown object's own type is checked, so an IOException wrapping an
     * UnknownHostException returns false.
     */
    private fun isNetworkUnreachable(t: Throwable): Boolean {
        return t is java.net.UnknownHostException ||
                t is java.net.ConnectException ||
                t is java.net.SocketTimeoutException ||
                t is javax.net.ssl.SSLHandshakeException
    }


    private fun isAuth401or403(t: Throwable): Boolean {
        // Non-HTTP throwables return false; a 401 gives true, a 500 gives false.
        val http = t as? HttpException ?: return false
        val code = http.code()
        return code == 401 || code == 403
    }

    private suspend fun persistAvatarUrl(url: String) {
        val ctx = getApplication<Application>()
        ctx.getAppDataStore().edit { ps ->
            ps[updateAvatarUrl] = url
        }
        // Logged only after the suspending edit has finished without throwing.
        logGated(AppLog.Level.DEBUG, AppLog.Opts()) { "md_avatar_ds_avatar_updated" }
    }

    // 按 AppLog 配置依次做开关、once、everyNth、采样、突发限流、最小间隔与去重判断后输出日志
    private inline fun logGated(level: AppLog.Level, opts: AppLog.Opts, message: () -> String) {
        val cfg = AppLog.cfg
        // Returns before building the message, so the lambda runs only when a message is emitted
        // or compared for dedup.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
            !cfg.toggleProvider.enabled("MemberAvatarVM", level)
        ) return
        val now = System.currentTimeMillis()
        // Unkeyed calls share one state per level, so they are throttled together.
        val key = opts.key ?: "MemberAvatarVM:${level.name}"
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(
                tokens = AtomicInteger(cfg.burstAllow),
                windowStart = AtomicLong(now)
            )
        }
        val onceKey = opts.onceKey
        // Once a key is added it stays in the set, so only the first call with that key gets past
        // this gate.
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
        val everyNth = opts.everyNth
        // With everyNth 3, calls 1 and 2 return and call 3 continues; values below 1 act as 1.
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return
        val sample = opts.sample ?: cfg.sampling[level]
        // A sample of 0.25 keeps about a quarter of calls; values outside 0 to 1 disable sampling.
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) return
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // With burstAllow 2, the third call in a window sees 0 and is suppressed; the
            // increment undoes the decrement so tokens stay at 0.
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
            val msg = message()
            if (msg == AppLog.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                AppLog.emitWithState(level, "MemberAvatarVM", opts, now, state, key, msg)
            }
        } else {
            AppLog.emitWithState(level, "MemberAvatarVM", opts, now, state, key, message())
        }
    }

}
