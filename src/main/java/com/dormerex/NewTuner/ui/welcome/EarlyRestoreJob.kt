/*
 * Runs the welcome-screen startup task. It probes trusted time for at most 1.5 s and copies VIP
 * data from the profile snapshot into DataStore. It then re-reads DataStore to decide whether to
 * call VipRestoreGuard.maybeRestoreByVip. Exceptions are caught by runCatching, logged as a
 * warning and returned as a failed Result.
 */
package com.dormerex.NewTuner.ui.welcome

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.auth.VipRestoreGuard
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

// 把登录快照中的 VIP 信息写回 DataStore
private fun vipRestoreEdit(vipLevel: Int?, vipEndAtMs: Long?): suspend (MutablePreferences) -> Unit = { mut ->
    mut[PrefKeys.IS_LOGGED_IN_BOOL] = true
    mut[PrefKeys.VIP_LEVEL]    = vipLevel ?: 0
    mut[PrefKeys.VIP_EXPIRES_AT_MS] = vipEndAtMs ?: 0L
    mut[PrefKeys.HAS_KNOWN_VIP] = true
}

/**
 * 欢迎页启动任务：读快照并做必要的 VIP 兜底写回。
 */
internal suspend fun CoroutineScope.earlyRestoreJob(ctx: Context): Result<Unit> = runCatching {
    // 读取可信时间，最多等待 1.5 秒
    val probe = withTimeoutOrNull(1500L) {
        verifyTrustedTime(ctx)
    }

    // A timeout yields null, so a slow probe counts the same as a violated one.
    val timeOk = probe != null && !probe.violated

    // 启动期把登录快照中的 VIP 信息同步到 DataStore
    val snap = com.dormerex.NewTuner.data.auth.ProfileStore.getInstance(ctx).readNow()
    val vipLevel = snap.member.vipLevel
    val vipEnd   = snap.member.vipEndAtMs
    // Other levels, null included, skip the edit, which also sets logged-in and known-VIP flags
    // and writes 0 for a missing expiry.
    if (vipLevel == 1 || vipLevel == 2 || vipLevel == 9) {
        ctx.getAppDataStore().edit(vipRestoreEdit(vipLevel, vipEnd))
    }

    // 再读快照最小集，供“可信时间兜底恢复”判定
    val prefs = ctx.getAppDataStore().data.first()
    // Re-read after the edit so the check sees the values just written; a missing level becomes 0
    // and fails.
    val cachedVipLevel = prefs[PrefKeys.VIP_LEVEL]
    val hasKnownVipCache = (cachedVipLevel ?: 0) in setOf(1, 2, 9)
    // Stored in seconds, so 120 becomes 120,000 ms to compare with currentTimeMillis.
    val nowWallPrefMs = prefs[PrefKeys.LAST_TRUSTED_WALLCLOCK_SEC]?.times(1000L)

    // 上次可信墙钟与本机时间相差不超过 10 分钟才尝试恢复
    val wallClockClose = nowWallPrefMs != null &&
        abs(nowWallPrefMs - System.currentTimeMillis()) <= 10 * 60_000L
    // abs lets a stored time up to 10 minutes ahead or behind pass; 10 minutes and 1 second fails.
    val restored = if (timeOk && hasKnownVipCache && wallClockClose) {
        VipRestoreGuard.maybeRestoreByVip(ctx, ctx.getAppDataStore())
    } else false

    AppLog.i(
        tag = "WelcomeScreen",
        opts = AppLog.Opts(extras = mapOf("timeOk" to timeOk, "vipLevel" to cachedVipLevel, "restored" to restored))
    ) { "earlyRestore finished" }

    // Accent values, with defaults, are only read and logged here; nothing is written back.
    if (!restored) {
        val pPrefs = ctx.getAppDataStore().data.first()
        val themeName = pPrefs[PrefKeys.ACCENT_THEME_NAME] ?: "琥珀黄"
        val colorHex  = pPrefs[PrefKeys.ACCENT_COLOR_HEX]  ?: "#FFC300"
        AppLog.d(
            tag = "WelcomeScreen",
            opts = AppLog.Opts(extras = mapOf("themeName" to themeName, "accentHex" to colorHex))
        ) { "Accent prefs fallback (no persist)" }
    }
}.onFailure { e ->
    AppLog.w(
        tag = "WelcomeScreen",
        opts = AppLog.Opts(throwable = e)
    ) { "earlyRestore failed: ${e.message}" }
}
