/*
 * Holds the DataStore keys for trusted time and logs clock drift whenever a new trusted time is
 * set. report logs the gap between the new time and the previous trusted baseline, then stores the
 * system clock it was given under LAST_CLI_MS. finalizeDepth stores the chain depth under
 * P1_DEPTH. P1DriftHandoff keeps one reference system-clock value in memory, readable from any
 * thread.
 */
package com.dormerex.NewTuner.utils

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog

/** 可信时间相关的 DataStore 键。 */
object AppDataStoreKeys {
    /** 可信墙钟（秒），与 [PrefKeys.LAST_TRUSTED_WALLCLOCK_SEC] 是同一个键。 */
    val UNIX_TIMESTAMP = PrefKeys.LAST_TRUSTED_WALLCLOCK_SEC
    /** 上次上报漂移时的系统时钟（毫秒）。 */
    val LAST_CLI_MS = longPreferencesKey("last_cli_ms")
    /** 连续以本地时钟设定可信时间（TrustedSet 链）的深度。 */
    val P1_DEPTH = longPreferencesKey("p1_depth")
}

/** 时钟漂移上报：记录新可信时间相对上次基线的漂移方向与量级，并保存本次系统时钟。 */
object TrustedDriftReporter {
    enum class Origin { TrustedSet }

    /** 锚点取值策略：有可信基线用基线，否则用上次系统时钟。 */
    const val ANCHOR_INFO_POLICY = "trusted-else-cli"

    /**
     * The baseline in seconds is scaled to milliseconds, so 1_000 s gives 1_000_000 ms. With no
     * baseline the previous system clock is used, and the result is null only when both inputs are
     * null.
     */
    fun effectiveTrustedMs(prevTrustedSec: Long?, prevCliMs: Long?): Long? = prevTrustedSec?.times(1000L) ?: prevCliMs

    suspend fun report(
        context: Context,
        origin: Origin,
        serverMs: Long,
        prevTrustedSec: Long?,
        lastCliEpochMs: Long,
        parentId: String? = null,
        depth: Long? = null,
        anchorUnixMs: Long? = null,
        anchorInfo: String? = null,
        violationAnchorTsMs: Long? = null,
    ) {
        // Positive when the new time is ahead of the baseline. A baseline of 100 s and serverMs
        // 100_500 gives 500 ms, which is logged as fwd. With no baseline, both dir and deltaMs are
        // logged as null.
        val delta = prevTrustedSec?.let { serverMs - it * 1000L }
        AppLog.i(
            "TrustedDrift",
            AppLog.Opts(
                key = "drift:${origin.name}",
                extras = mapOf(
                    "dir" to delta?.let { if (it >= 0) "fwd" else "bwd" }, "deltaMs" to delta, "parentId" to parentId,
                    "depth" to depth, "anchorUnixMs" to anchorUnixMs, "anchorInfo" to anchorInfo, "violationAnchorTsMs" to violationAnchorTsMs,
                ),
            ),
        ) { "drift origin=${origin.name}" }
        // Written on every report, even when there is no baseline, and it replaces any earlier
        // value.
        context.getAppDataStore().edit { it[AppDataStoreKeys.LAST_CLI_MS] = lastCliEpochMs }
    }

    /** 保存 TrustedSet 链当前深度，下次以本地时钟设定时在此基础上加一。 */
    suspend fun finalizeDepth(context: Context, depth: Long) {
        context.getAppDataStore().edit { it[AppDataStoreKeys.P1_DEPTH] = depth }
    }
}

/** 联网校时失败时交接给后续漂移检查（P1）的参考系统时钟。 */
object P1DriftHandoff {
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads. It stays null
     * until provideRefCli sets it, and only that method can set it.
     */
    @Volatile var refCliMs: Long? = null
        private set

    fun provideRefCli(cliMs: Long) { refCliMs = cliMs }
}
