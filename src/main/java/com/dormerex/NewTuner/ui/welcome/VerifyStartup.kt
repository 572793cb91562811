/*
 * Runs the startup verifier with an 1800 ms cap and logs whether it finished in time.
 */
package com.dormerex.NewTuner.ui.welcome

import android.content.Context
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.startup.StartupVerifier
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 启动校验：最多等待 1800ms，并记录校验是否在超时前完成。
 */
internal suspend fun verifyStartup(ctx: Context) {
    // 超时返回 null，视为校验未通过
    val ok = withTimeoutOrNull(1800) {
        // A timeout cancels this call and yields null, so ok becomes false.
        StartupVerifier.run(ctx)
    } != null
    AppLog.d(
        tag = "WelcomeScreen",
        opts = AppLog.Opts(
            extras = mapOf("startupVerifyOk" to ok)
        )
    ) { "StartupVerifier.run finished" }
}
