/*
 * Runs the app's launch screen: a legal-consent gate first, then post-consent startup work
 * alongside a splash ad, then navigation to the tuner route. The first LaunchedEffect decides the
 * gate state from DataStore preferences and the legal HTML files under filesDir/legal. Only a
 * CONSENTED state unlocks the three later effects, which share the ad flags and
 * minSplashDurationDone to decide when navigateToMain fires. The private helpers below copy
 * bundled assets, download newer documents, validate them and delete older versions, and they
 * record the outcome in DataStore for the gate to read.
 */
package com.dormerex.NewTuner.ui.welcome

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.os.SystemClock
import android.os.Trace
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.datastore.preferences.core.edit
import androidx.navigation.NavController
import com.dormerex.NewTuner.ad.WelcomeSplashAdManager
import com.dormerex.NewTuner.data.LocalBravuraTypeface
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.SettingsRepository
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.data.remote.UserBackendService
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.components.ConsentDialog
import com.dormerex.NewTuner.ui.nav.AppDestinations
import com.dormerex.NewTuner.ui.settings.SettingsViewModel
import com.dormerex.NewTuner.ui.theme.startWindowBackground
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Log tags; each one groups the log lines of one stage: screen flow, ad, legal gate, prewarm.
 */
private const val TAG_WELCOME = "WelcomeScreen"

private const val TAG_AD = "WelcomeAd"

private const val TAG_LEGAL = "WelcomeLegal"

private const val TAG_PREWARM = "WelcomePrewarm"

/** 欢迎页结束后进入的主页路由（调音器页）。 */
private const val ROUTE_DASHBOARD = AppDestinations.TUNER

/**
 * Every exit path goes through navigateToMain or activity.finish(), and both can run only once per
 * screen instance.
 */
@Composable
fun WelcomeScreen(
    nav: NavController,
    vm: SettingsViewModel,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Casts the context straight to Activity, so this screen must be hosted directly in an
    // Activity, not in a wrapped context.
    val activity = context as Activity

    // remember keeps one repository for the composition's lifetime instead of building a new one
    // on every recomposition.
    val repo = remember { SettingsRepository(context) }

    val scope = rememberCoroutineScope()

    // 强制竖屏：进入即切换到竖屏，离开 Composable 时还原
    DisposableEffect(Unit) {
        // Saves the current orientation request so onDispose can restore exactly that value, not a
        // default.
        val original = activity.requestedOrientation
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        AppLog.debug(TAG_WELCOME, AppLog.Opts(null, null, null, null, "WelcomeScreen.orientation")) {
            "WelcomeScreen: force portrait, origin=$original"
        }
        onDispose { activity.requestedOrientation = original }
    }
    // These rememberSaveable values survive activity recreation, so the gate result and the
    // navigation guard are not recomputed or repeated after rotation or restore.
    var legalGateState by rememberSaveable { mutableStateOf(LegalGateState.CHECKING) }
    var legalVersionToShow by rememberSaveable { mutableStateOf<Int?>(null) }
    var lastBlockedReason by rememberSaveable { mutableStateOf<String?>(null) }

    // 协议同意后仅执行一次
    var postConsentInitStarted by remember { mutableStateOf(false) }
    var hasWelcomeAdReady by remember { mutableStateOf(false) }
    var adRequestStarted by remember { mutableStateOf(false) }
    var adFailedOrTimeout by remember { mutableStateOf(false) }
    var minSplashDurationDone by rememberSaveable { mutableStateOf(false) }
    // Guards against double navigation, because the ad dismiss callback, the failure path and the
    // hard timeout can each call navigateToMain.
    var hasNavigated by rememberSaveable { mutableStateOf(false) }

    // Silently does nothing after the first call, and refuses while consent is still pending or
    // the gate is blocked, so no path can skip the dialog.
    fun navigateToMain(reason: String) {
        if (hasNavigated) return
        if (legalGateState == LegalGateState.BLOCKED || legalGateState == LegalGateState.NEED_CONSENT) {
            AppLog.warn(TAG_WELCOME) { "Navigate blocked: reason=$reason legalState=$legalGateState" }
            return
        }
        hasNavigated = true
        AppLog.info(TAG_WELCOME) { "Navigate: to main immediately, reason=$reason" }
        // Popping up to 0 inclusively removes the welcome screen from the back stack, so Back from
        // the tuner does not return here.
        nav.navigate(ROUTE_DASHBOARD) { popUpTo(0) { inclusive = true } }
    }

    // Welcome 启动广告
    val welcomeSplashAdManager =
        remember {
            // Callbacks in order: load-state change, dismissal, and failure or timeout; only
            // dismissal navigates directly.
            WelcomeSplashAdManager(
                appContext,
                "YOUR_SPLASH_PLACEMENT_ID",
                scope,
                { loaded: Boolean ->
                    if (!hasNavigated) hasWelcomeAdReady = loaded
                    // The ready flag stops updating once navigation has happened, so a late load
                    // cannot show the ad container on a screen that is leaving.
                    AppLog.debug(
                        TAG_AD,
                        AppLog.Opts(null, null, null, 5, null, mapOf("loaded" to loaded, "hasNavigated" to hasNavigated)),
                    ) { "WelcomeSplashAdManager.onAdLoadedStateChange" }
                },
                {
                    AppLog.info(TAG_AD) { "Welcome splash ad dismissed, go main" }
                    navigateToMain("ad_dismiss")
                },
                {
                    AppLog.warn(TAG_AD) { "Welcome splash ad failed or timeout" }
                    // Only sets a flag; the navigation decision is left to the effect that also
                    // waits for the minimum splash time.
                    adFailedOrTimeout = true
                },
            )
        }
    // Releases the ad manager whenever the screen leaves composition, including after navigation.
    DisposableEffect(Unit) { onDispose { welcomeSplashAdManager.destroy() } }

    // 协议检查：最多等待 1.5 秒刷新远程版本，再判断是否需要弹出同意框
    LaunchedEffect(Unit) {
        AppLog.info(TAG_LEGAL, AppLog.Opts(null, null, null, null, "WelcomeScreen.legalGate.start")) { "Legal gate: start" }
        // Waiting for two frames lets the splash draw before any disk or network work begins.
        withFrameNanos { }
        withFrameNanos { }
        val prefsBefore = context.appDataStore.data.first()
        // Read before the refresh, so the local fallback can compare the confirmed version before
        // and after the refresh ran.
        val confirmedBefore = prefsBefore[PrefKeys.LEGAL_CONFIRMED_VERSION]
        val refreshJob = async(Dispatchers.IO) { refreshLegalJob(context) }
        // runCatching sits inside the timeout, so a refresh that throws gives a non-null failed
        // Result; null means only that 1.5 s passed, and only then is the job cancelled.
        val refreshed = withTimeoutOrNull(1500L) { runCatching { refreshJob.await() } }
        if (refreshed == null) {
            refreshJob.cancel()
            AppLog.warn(TAG_LEGAL) { "Legal gate: refresh timeout, continue with local fallback decision" }
        }
        // Prefs are read again because the refresh may have rewritten the remote version or the
        // dialog flag.
        val prefs = context.appDataStore.data.first()
        val confirmedVersion = prefs[PrefKeys.LEGAL_CONFIRMED_VERSION]
        val remoteVersion = prefs[PrefKeys.LEGAL_REMOTE_VERSION]
        val shouldShowDialog = prefs[PrefKeys.LEGAL_SHOULD_SHOW_DIALOG] ?: false
        // Example: confirmed 3, remote 4 needs consent; confirmed 4, remote 4, flag false passes;
        // a missing confirmed version always needs consent.
        val needConsent =
            when {
                confirmedVersion == null -> true
                shouldShowDialog -> true
                remoteVersion != null && remoteVersion > confirmedVersion -> true
                else -> false
            }
        if (!needConsent) {
            legalGateState = LegalGateState.CONSENTED
            AppLog.info(TAG_LEGAL) { "Legal gate: already consented, pass" }
            return@LaunchedEffect
        }
        // The remote version wins; the version found in the bundled assets is used only when no
        // remote version is stored.
        var verToShow: Int? = remoteVersion ?: LocalLegalVersionResolver.get(context)
        if (verToShow != null) {
            val filesOk = withContext(Dispatchers.IO) { isVersionFilesOk(context, verToShow) }
            if (!filesOk) {
                AppLog.warn(TAG_LEGAL, AppLog.Opts(null, null, null, null, null, mapOf("verToShow" to verToShow!!))) {
                    "Legal gate: files not ready for version, fallback to local"
                }
                // If files for the chosen version are missing, the local fallback may write a new
                // remote version, so the version is re-read from prefs afterwards.
                withContext(Dispatchers.IO) { runLocalLegalFallback(context, confirmedBefore, confirmedVersion) }
                val latest = context.appDataStore.data.first()
                verToShow = latest[PrefKeys.LEGAL_REMOTE_VERSION] ?: LocalLegalVersionResolver.get(context)
            }
        }
        if (verToShow != null) {
            // Runs only with a resolved version, before the final file check that decides between
            // the dialog and BLOCKED.
            withContext(Dispatchers.IO) { ensureLocalLegalAndLog(context, verToShow) }
        }
        // No version from either the prefs or the assets means no dialog can be built, so the
        // screen is blocked.
        if (verToShow == null) {
            legalGateState = LegalGateState.BLOCKED
            lastBlockedReason =
                "\u9700\u8981\u5c55\u793a\u9690\u79c1\u534f\u8bae\u4f46\u65e0\u6cd5\u89e3\u6790\u7248\u672c\u53f7\uff1a\u8bf7\u786e\u8ba4 assets/legal \u4e0b\u5b58\u5728 privacy_v*.html \u4e0e agreement_v*.html\uff0c\u6216\u540e\u7aef\u53ef\u7528\u3002"
            AppLog.error(TAG_LEGAL) { "Legal gate blocked: version is null" }
            return@LaunchedEffect
        }
        // A second file check after the fallback; failing it also blocks rather than showing a
        // dialog without documents.
        val filesOkFinal = withContext(Dispatchers.IO) { isVersionFilesOkFinal(context, verToShow) }
        if (!filesOkFinal) {
            legalGateState = LegalGateState.BLOCKED
            lastBlockedReason =
                "\u9700\u8981\u5c55\u793a\u9690\u79c1\u534f\u8bae\u4f46 HTML \u6587\u4ef6\u672a\u51c6\u5907\u597d\uff08v${verToShow}\uff09\uff1a\u8bf7\u786e\u8ba4\u4e0b\u8f7d\u6210\u529f\u6216 assets/legal \u6587\u4ef6\u9f50\u5168\u3002"
            AppLog.error(TAG_LEGAL, AppLog.Opts(null, null, null, null, null, mapOf("ver" to verToShow!!))) {
                "Legal gate blocked: files not ready"
            }
            return@LaunchedEffect
        }
        // The version is stored before the state flips, because the dialog is composed only when
        // both are set.
        legalVersionToShow = verToShow
        legalGateState = LegalGateState.NEED_CONSENT
        AppLog.info(TAG_LEGAL, AppLog.Opts(null, null, null, null, null, mapOf("verToShow" to verToShow!!))) {
            "Legal gate: need consent, show dialog"
        }
    }

    // Minimum splash time, counted from the start of post-consent init, not from screen entry.
    val minSplashMillis = 3000L

    // 协议同意后：并行执行初始化，再保证最小展示时长
    LaunchedEffect(legalGateState) {
        if (legalGateState != LegalGateState.CONSENTED) return@LaunchedEffect
        if (postConsentInitStarted) return@LaunchedEffect
        postConsentInitStarted = true

        AppLog.info(TAG_WELCOME, AppLog.Opts(null, null, null, null, "WelcomeScreen.postInit.start")) {
            "WelcomeScreen: post-consent init start"
        }
        // Clears the show-dialog flag so the next launch passes the gate unless a later refresh
        // sets it again.
        context.appDataStore.edit { it[PrefKeys.LEGAL_SHOULD_SHOW_DIALOG] = false }
        val startAt = SystemClock.elapsedRealtime()
        // Not listed in awaitAll; the preload job receives it and waits on it itself.
        val earlyRestoreJob = async(Dispatchers.IO) { earlyRestoreJob(context) }
        val loadNativeJob = async(Dispatchers.IO) { loadNativeJob() }
        val preloadJob =
            async(Dispatchers.IO) {
                // Preloading depends on the early restore having finished first; preloadWelcome awaits it.
                preloadWelcome(earlyRestoreJob, repo, context, appContext, vm)
            }
        val verifyJob = async(Dispatchers.IO) { verifyStartup(context) }
        val welcomeAdJob =
            async(Dispatchers.Main) {
                adRequestStarted = true
                if (!welcomeSplashAdManager.loadAndShow(appContext, activity)) adFailedOrTimeout = true
            }
        // Every awaited job must finish before the minimum-time wait begins, so slow init
        // lengthens the splash.
        awaitAll(loadNativeJob, preloadJob, verifyJob, welcomeAdJob)

        val elapsed = SystemClock.elapsedRealtime() - startAt
        // Example: init took 1200 ms, so the effect delays 1800 ms more; at 3500 ms the result
        // clamps to 0 and there is no delay.
        val remaining = (minSplashMillis - elapsed).coerceAtLeast(0L)
        if (remaining > 0) delay(remaining)
        minSplashDurationDone = true
        AppLog.debug(
            TAG_WELCOME,
            AppLog.Opts(null, null, null, null, null, mapOf("elapsedBeforeWaitMs" to elapsed, "minSplashMs" to minSplashMillis)),
        ) { "WelcomeScreen: min splash duration done (post-consent)" }
    }

    // 最小展示时长结束后：未请求广告或广告失败时直接进入主页
    LaunchedEffect(legalGateState, minSplashDurationDone, adRequestStarted, adFailedOrTimeout, hasWelcomeAdReady) {
        if (legalGateState != LegalGateState.CONSENTED) return@LaunchedEffect
        if (!hasNavigated && minSplashDurationDone) {
            if (!adRequestStarted) {
                AppLog.info(TAG_AD) { "navigate without ad: ad not requested" }
                navigateToMain("no_ad_request")
            } else if (adFailedOrTimeout && !hasWelcomeAdReady) {
                AppLog.info(TAG_AD) { "navigate without ad: ad failed or timeout" }
                navigateToMain("ad_failed_or_timeout")
            }
        }
    }

    // 广告请求发起后 10 秒硬超时
    LaunchedEffect(adRequestStarted, hasNavigated, legalGateState) {
        if (legalGateState != LegalGateState.CONSENTED) return@LaunchedEffect
        if (!adRequestStarted || hasNavigated) return@LaunchedEffect
        delay(10_000L)
        // Checked again after the delay in case a navigation came in while the delay was in
        // progress.
        if (!hasNavigated) {
            AppLog.warn(TAG_AD) { "Splash hard-timeout, force navigate" }
            navigateToMain("splash_hard_timeout")
        }
    }

    val titleColor = MaterialTheme.colorScheme.onBackground
    val subtitleColor = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f)

    // These screen sizes are read here but are not used by the layout below.
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp
    val screenHeightDp = configuration.screenHeightDp

    // 主内容：上 0.85，下 0.15
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(startWindowBackground)
                .windowInsetsPadding(WindowInsets.navigationBars),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The top 85% holds the ad container and stays empty until an ad is ready; the bottom
            // 15% shows the icon and title.
            Box(modifier = Modifier.weight(0.85f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (hasWelcomeAdReady) {
                    // factory builds the container once; update attaches it again on later
                    // recompositions, so the ad manager keeps the current view.
                    AndroidView(
                        factory = { ctx ->
                            FrameLayout(ctx).apply {
                                layoutParams =
                                    FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                    )
                                // Clipping keeps the ad's views inside the 85% area and away from
                                // the branding row.
                                clipChildren = true
                                clipToPadding = true
                                welcomeSplashAdManager.attachContainer(activity, this)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { container -> welcomeSplashAdManager.attachContainer(activity, container) },
                    )
                }
            }
            Box(modifier = Modifier.weight(0.15f).fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp)) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AppIcon(32.dp)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("NewTuner", color = titleColor, style = MaterialTheme.typography.titleLarge)
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("助力您的音乐梦想！", color = subtitleColor, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // 协议同意弹窗：首次或协议版本更新后弹出
        if (legalGateState == LegalGateState.NEED_CONSENT && legalVersionToShow != null) {
            ConsentDialog(
                legalVersionToShow!!,
                {
                    AppLog.warn(TAG_LEGAL) { "ConsentDialog: user \u0631\u0641\u0636/decline, finish activity" }
                    // Declining closes the activity; nothing is written, so the dialog appears
                    // again on the next launch.
                    activity.finish()
                },
                {
                    // The version is captured before launching the coroutine, so the value written
                    // is the one shown to the user.
                    val version = legalVersionToShow
                    scope.launch {
                        if (version != null) {
                            // The confirmed version is saved before the state changes, so
                            // post-consent init starts only after consent is stored.
                            context.appDataStore.edit { it[PrefKeys.LEGAL_CONFIRMED_VERSION] = version }
                        }
                        legalGateState = LegalGateState.CONSENTED
                    }
                },
            )
        }

        // BLOCKED 状态：记录原因，200ms 后退出
        if (legalGateState == LegalGateState.BLOCKED) {
            // This runs on every recomposition while blocked, so the reason may be logged more
            // than once.
            AppLog.error(TAG_LEGAL) { "Legal gate blocked: ${lastBlockedReason ?: "unknown"}" }
            // The 200 ms delay lets the log line go out before the activity finishes.
            LaunchedEffect(Unit) {
                delay(200)
                activity.finish()
            }
        }
    }
}

/**
 * Constants for the legal directory, the unversioned file names and the fixed download sources;
 * the downloads are stored under the version the backend reports.
 */
private const val LEGAL_DIR_NAME = "legal"

private const val LEGAL_AGREEMENT_FILE_NAME = "agreement.html"

private const val LEGAL_PRIVACY_FILE_NAME = "privacy.html"

private const val LEGAL_AGREEMENT_URL = "https://server.example/newtuner-legal/agreement.html"

private const val LEGAL_PRIVACY_URL = "https://server.example/newtuner-legal/privacy.html"

// Measures the Bravura typeface on a background dispatcher once it is available.
@Composable
fun WelcomePrewarm() {
    // A null typeface makes the effect exit; the effect reruns when the composition local later
    // gives a typeface.
    val typeface: Typeface? = LocalBravuraTypeface.current
    LaunchedEffect(typeface) {
        AppLog.debug(
            "WelcomePrewarm",
            AppLog.Opts(null, null, null, null, "WelcomePrewarm.enter", mapOf("hasTypeface" to (typeface != null)))
        ) { "WelcomePrewarm enter" }
        if (typeface == null) return@LaunchedEffect
        // The finally block ends the trace section even when the measuring is cancelled or throws,
        // keeping begin and end calls paired.
        Trace.beginSection("WelcomePrewarm.measure")
        try {
            // Measuring runs on Default, a CPU dispatcher, so the glyph work stays off the main
            // thread.
            withContext(Dispatchers.Default) { prewarmAccidentalInkWidths(typeface) }
            AppLog.debug(
                "WelcomePrewarm",
                AppLog.Opts(null, null, null, null, "WelcomePrewarm.done")
            ) { "WelcomePrewarm done" }
        } finally {
            Trace.endSection()
        }
    }
}

/**
 * Example: version 5 gives privacy_v5.html and agreement_v5.html, and the asset paths
 * legal/privacy_v5.html and legal/agreement_v5.html.
 */
private fun privacyFileName(ver: Int) = "privacy_v$ver.html"
private fun agreementFileName(ver: Int) = "agreement_v$ver.html"

private fun privacyAssetPath(ver: Int) = "legal/${privacyFileName(ver)}"
private fun agreementAssetPath(ver: Int) = "legal/${agreementFileName(ver)}"

/**
 * Creates the parent directory first, overwrites any existing out file, and closes both streams
 * through use; a missing asset throws from assets.open.
 */
private fun copyAssetToFile(ctx: Context, assetPath: String, out: File) {
    out.parentFile?.mkdirs()
    ctx.assets.open(assetPath).use { input ->
        out.outputStream().use { output -> input.copyTo(output) }
    }
}

/**
 * Copies from assets only the files that are missing, so downloaded files of the same version are
 * never overwritten, then deletes older versions.
 */
internal fun ensureLocalLegalFiles(ctx: Context, ver: Int) {
    val legalDir = File(ctx.filesDir, "legal").apply { mkdirs() }

    val privacyFile = File(legalDir, privacyFileName(ver))
    val agreementFile = File(legalDir, agreementFileName(ver))

    if (!privacyFile.exists()) copyAssetToFile(ctx, privacyAssetPath(ver), privacyFile)
    if (!agreementFile.exists()) copyAssetToFile(ctx, agreementAssetPath(ver), agreementFile)

    purgeOldLegalHtmlFiles(ctx, ver)
}

/**
 * Used when the backend is unreachable or a download fails; it can raise the version only from the
 * bundled assets.
 */
internal suspend fun fallbackToLocalLegal(
    ctx: Context,
    confirmedVersion: Int?
) {
    val localVer = LocalLegalVersionResolver.get(ctx)
    if (localVer == null) {
        AppLog.error("WelcomeLegal") { "No local legal html found in assets/legal (privacy_v*.html + agreement_v*.html)" }
        return
    }

    // Example: local 3 and confirmed 3 returns without changes; local 4 and confirmed 3 copies
    // version 4 and flags the dialog.
    if (confirmedVersion != null && localVer <= confirmedVersion) return

    ensureLocalLegalFiles(ctx, localVer)

    ctx.appDataStore.edit {
        it[PrefKeys.LEGAL_SHOULD_SHOW_DIALOG] = true
        it[PrefKeys.LEGAL_REMOTE_VERSION] = localVer
    }
}

/**
 * Checks only that both files exist, not their content.
 */
internal fun isLegalFilesReady(ctx: Context, ver: Int): Boolean {
    val dir = File(ctx.filesDir, "legal")
    val p = File(dir, privacyFileName(ver))
    val a = File(dir, agreementFileName(ver))
    return p.exists() && a.exists()
}

/**
 * Can only raise the pending version and set the dialog flag; it never writes the confirmed
 * version, which is saved only when the user accepts.
 */
internal suspend fun refreshLegalDocsIfNeeded(ctx: Context) {

    val prefs = ctx.getAppDataStore().data.first()
    val confirmed = prefs[PrefKeys.LEGAL_CONFIRMED_VERSION]

    // 1) 拿远端版本（失败就走断网策略）
    val serverVer = try {
        // Any exception or a response that is not ok counts as offline and leads to the local
        // fallback.
        val r = UserBackendService.api.getLegalVersion()
        if (r.ok) r.version else null
    } catch (e: Exception) {
        null
    }

    if (serverVer == null) {
        // 断网：不覆盖本地，走本地兜底
        fallbackToLocalLegal(ctx, confirmed)
        return
    }

    // 2) 不需要更新条件：serverVer <= confirmed
    if (confirmed != null && serverVer <= confirmed) {
        return
    }

    // 3) 需要更新：下载并落盘
    val privacyHtml = runCatching {
        downloadTextBlocking(LEGAL_PRIVACY_URL)
    }.getOrNull()
    val agreementHtml = runCatching {
        downloadTextBlocking(LEGAL_AGREEMENT_URL)
    }.getOrNull()

    if (!isHtmlValid(privacyHtml) || !isHtmlValid(agreementHtml)) {
        // 内容无效：不弹窗，不更新状态，走本地兜底
        fallbackToLocalLegal(ctx, confirmed)
        return
    }

    // Both writes and the purge run inside one runCatching, so a write error leads to the fallback
    // instead of throwing.
    val okDownload = runCatching {
        val dir = File(ctx.filesDir, "legal")
        dir.mkdirs()

        // Files are named by the server version, although the download sources are not versioned.
        File(dir, privacyFileName(serverVer)).writeText(privacyHtml!!, Charsets.UTF_8)
        File(dir, agreementFileName(serverVer)).writeText(agreementHtml!!, Charsets.UTF_8)
        purgeOldLegalHtmlFiles(ctx, keepVersion = serverVer)

        true
    }.getOrDefault(false)

    if (!okDownload) {
        // 落盘失败：不弹窗，不更新状态，走本地兜底
        fallbackToLocalLegal(ctx,confirmed)
        return
    }

    // 4) 下载成功：设置弹窗标记
    ctx.getAppDataStore().edit {
        it[PrefKeys.LEGAL_SHOULD_SHOW_DIALOG] = true
        it[PrefKeys.LEGAL_REMOTE_VERSION] = serverVer
    }
}

/**
 * Blocking call with 8 s connect and read limits; it must run off the main thread, and an HTTP
 * error status makes the inputStream call throw.
 */
private fun downloadTextBlocking(url: String): String {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8_000
        readTimeout = 8_000
    }
    return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
}

private fun isHtmlValid(text: String?): Boolean {
    if (text.isNullOrBlank()) return false
    // Only the first 512 characters are checked, case-insensitively; example: text starting with a
    // DOCTYPE HTML line passes, and plain text fails.
    val head = text.take(512).lowercase()
    return head.contains("<html") || head.contains("<!doctype html")
}

/**
 * Example: keep 5 deletes privacy.html, agreement.html and privacy_v3.html, but keeps
 * privacy_v5.html and privacy_v6.html; other names are left alone.
 */
private fun purgeOldLegalHtmlFiles(ctx: Context, keepVersion: Int) {
    val dir = File(ctx.filesDir, "legal")
    if (!dir.exists()) return

    val keepPrivacy = privacyFileName(keepVersion)
    val keepAgreement = agreementFileName(keepVersion)

    // 识别：带版本号的命名与旧的无版本命名
    val vPrivacy = Regex("^privacy_v(\\d+)\\.html$")
    val vAgreement = Regex("^agreement_v(\\d+)\\.html$")
    val legacyPrivacy = "privacy.html"
    val legacyAgreement = "agreement.html"

    // Returns the number from either naming pattern, such as 4 for privacy_v4.html, or null for
    // any other name.
    fun extractVersion(name: String): Int? =
        vPrivacy.matchEntire(name)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?: vAgreement.matchEntire(name)?.groupValues?.getOrNull(1)?.toIntOrNull()

    dir.listFiles()?.forEach { f ->
        val name = f.name
        val isKeep = (name == keepPrivacy || name == keepAgreement)
        if (isKeep) return@forEach

        // 直接删历史命名
        if (name == legacyPrivacy || name == legacyAgreement) {
            // Delete errors are swallowed, so a file that cannot be removed is left in place
            // without any error being raised.
            runCatching { f.delete() }
            return@forEach
        }

        // 删除所有低于 keepVersion 的版本文件（保留更新版本的文件）
        val v = extractVersion(name)
        if (v != null && v < keepVersion) {
            runCatching { f.delete() }
        }
    }
}
