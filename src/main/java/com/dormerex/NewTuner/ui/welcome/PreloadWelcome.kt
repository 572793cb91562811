/*
 * Prepares the welcome screen once an earlier restore job is done. It loads the saved settings,
 * copies them into the settings view model on the main thread, and stores both the settings and a
 * one-time layout size in GlobalState. If the saved tuner mid style is missing, unreadable or the
 * instrument guide, it prewarms the shared reference-tone player in sample mode with the waveform
 * for the saved instrument. Errors inside the try are logged and returned as a failed Result
 * instead of being thrown.
 */
package com.dormerex.NewTuner.ui.welcome

import android.content.Context
import com.dormerex.NewTuner.audio.WaveformType
import com.dormerex.NewTuner.audio.sharedRefToneAudio
import com.dormerex.NewTuner.core.GlobalState
import com.dormerex.NewTuner.core.PreloadedLayout
import com.dormerex.NewTuner.data.SettingsRepository
import com.dormerex.NewTuner.data.TunerMidStyle
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.settings.SettingsViewModel
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun preloadWelcome(
    earlyRestoreJob: Deferred<Result<Unit>>,
    repo: SettingsRepository,
    ctx: Context,
    appCtx: Context,
    vm: SettingsViewModel
): Result<Unit> {
    // The restore's Result value is discarded, so a failure Result still lets loading go on. An
    // exception from await itself is outside the try and propagates.
    earlyRestoreJob.await()

    return try {
        // 读取设置并回填 VM（主线程）
        val p = repo.preload()
        GlobalState.preloadedSettings = p
        withContext(Dispatchers.Main) { applyPreloaded(vm, p) }

        // 预算布局专用（一次性）
        val dm = (ctx as android.app.Activity).resources.displayMetrics
        val density = dm.density
        val wDp = (dm.widthPixels / density).toInt()
        // Only screens 1000 dp or wider get a fixed content width: 1200 dp gives 800, while 999 dp
        // gives 0.
        val width = if (wDp >= 1000) (wDp * 2 / 3) else 0
        val wrapH = 24
        GlobalState.preloadedLayout = PreloadedLayout(wrapH, 0, width)

        // 未设置或为乐器指南时，预热与调音器共用的 Shared 实例
        val midStyleName = p.tunerMidStyleName
        // An unknown stored name makes valueOf throw, and runCatching turns that into null, which
        // takes the prewarm branch.
        val midStyle = runCatching {
            midStyleName?.takeIf { it.isNotBlank() }?.let { TunerMidStyle.valueOf(it) }
        }.getOrNull()
        if (midStyle == null || midStyle == com.dormerex.NewTuner.data.TunerMidStyle.INSTRUMENT_GUIDE) {
            // A missing, blank or unlisted instrument name ends up with the guitar waveform.
            val instr = p.currentInstrument?.takeIf { it.isNotBlank() } ?: "吉他"
            val wave: WaveformType = when (instr) {
                "吉他" -> WaveformType.GUITAR
                "古琴" -> WaveformType.GUQIN
                "提琴类" -> WaveformType.STRING
                "胡琴类" -> WaveformType.ERHU
                "琵琶" -> WaveformType.PIPA
                "古筝" -> WaveformType.ZHENG
                "阮类" -> WaveformType.RUAN
                "电贝司" -> WaveformType.BASS
                "尤克里里" -> WaveformType.UKULELE
                else -> WaveformType.GUITAR
            }

            AppLog.i(
                tag = "WelcomePrewarm",
                opts = AppLog.Opts(
                    extras = mapOf(
                        "midStyle" to (midStyle?.name ?: "null"),
                        "currentInstrument" to instr,
                        "waveform" to wave.name
                    )
                )
            ) { "Welcome preload: prewarm Fluid/SF3 for instrument guide, instrument=$instr, wave=${wave.name}" }

            sharedRefToneAudio.preWarmSampleMode(appCtx, wave)
        } else {
            AppLog.d(
                tag = "WelcomePrewarm",
                opts = AppLog.Opts(
                    extras = mapOf(
                        "midStyle" to (midStyle?.name ?: "null")
                    )
                )
            ) { "Welcome preload: midStyle is not instrument guide, skip sample prewarm" }
        }

        AppLog.d(
            tag = "WelcomeScreen",
            opts = AppLog.Opts(extras = mapOf("wDp" to wDp, "layoutWidth" to GlobalState.preloadedLayout?.pageContentWidthDp))
        ) { "preload(): settings & legal text prepared" }

        Result.success(Unit)
    } catch (t: Throwable) {
        AppLog.w(
            tag = "WelcomeScreen",
            opts = AppLog.Opts(throwable = t)
        ) { "preload failed: ${t.message}" }
        Result.failure(t)
    }
}
