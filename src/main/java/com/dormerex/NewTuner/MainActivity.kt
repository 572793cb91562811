/*
 * Starts the app's single activity: it holds the splash screen until the first frame is drawn,
 * reads the stored preferences once to set file logging and the starting UI scale, starts the
 * settings view model's observers, then sets a Compose tree that follows the appearance, accent
 * and scale settings. Preferences reach the code two ways: a one-time `first()` snapshot inside a
 * coroutine, and live DataStore flows collected during composition. The density scaler captures
 * its base after `super.onCreate`, is applied before `setContent`, and is applied again whenever
 * scale or screen geometry changes, recreating the activity when it reports a change. The
 * `keepOnSplash` flag is shared between the splash condition and a frame callback that clears it.
 */
package com.dormerex.NewTuner

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Choreographer
import androidx.activity.SystemBarStyle
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Density
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.FileLogSink
import com.dormerex.NewTuner.ui.AppRoot
import com.dormerex.NewTuner.ui.nav.AppNavHost
import com.dormerex.NewTuner.ui.settings.SettingsViewModel
import com.dormerex.NewTuner.ui.theme.NewTunerTheme
import com.dormerex.NewTuner.ui.theme.ProvideAccentColor
import com.dormerex.NewTuner.ui.utils.ResourcesDensityScaler
import com.dormerex.NewTuner.ui.utils.LocalSystemDensity
import com.dormerex.NewTuner.ui.utils.LocalUiScale
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * A single view-model instance is used both by the observers started in the coroutine and by
     * `AppNavHost`, so both work on the same settings state.
     */
    private val settingsVm: SettingsViewModel by viewModels()

    @OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // 安装启动画面
        val splash = installSplashScreen()

        // 设置应用主题
        setTheme(R.style.Theme_NewTuner)

        // 跟随系统夜间模式
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        // The theme and night mode are set before `super.onCreate`, and the base density capture
        // comes after it.
        super.onCreate(savedInstanceState)

        // ✅ 关键：捕获一次基准 metrics
        ResourcesDensityScaler.captureBaseIfNeeded(applicationContext)
        

        // 启用 edge-to-edge 系统栏
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(0, 0),
            navigationBarStyle = SystemBarStyle.auto(0, 0)
        )

        // Splash 保持到第一帧
        var keepOnSplash = true
        // The splash stays up while this lambda returns true. The flag is cleared only in the
        // frame callback posted after the content is first composed, so the splash also covers the
        // preference read below.
        splash.setKeepOnScreenCondition { keepOnSplash }

        // `setContent` runs inside this coroutine, after the first DataStore emission, so no
        // content exists until the preferences are loaded.
        lifecycleScope.launch {
            val app = applicationContext

            // `first()` suspends until DataStore emits and keeps only that snapshot. Later changes
            // reach the UI only through the flows collected in composition.
            val prefs = app.getAppDataStore().data.first()

            // ✅ 日志开关：读取本地持久化
            val fileLoggingEnabled = prefs[PrefKeys.DEBUG_FILE_LOG_ENABLED] ?: false

            // ✅ UI缩放：先读取一次（用于决定 Compose 首帧缩放系数，避免首帧闪烁）
            val initialScale: Float? = runCatching { prefs[PrefKeys.UI_SCALE_OVERRIDE] }.getOrNull()
            // With no stored override, `initialScale` is null and the scaler's current
            // `appliedScale` is applied again. With a stored 1.2, Resources get 1.2 before the
            // first frame.
            val appliedInitialScale: Float = (initialScale ?: ResourcesDensityScaler.appliedScale)

            // 在 setContent 前先把 Resources density 套上
            ResourcesDensityScaler.apply(this@MainActivity, appliedInitialScale)

            // ✅ 根据持久化的开关启用或关闭文件日志
            if (fileLoggingEnabled) {
                // File logging and native file logging are set together on every launch from the
                // stored flag. The sink is enabled before its instance is first requested.
                FileLogSink.setEnabled(true)
                FileLogSink.getInstance(app) // 懒初始化
                NativeBridge.setNativeFileLoggingEnabled(true) // 初始化时把 Native 文件日志也打开
            } else {
                FileLogSink.setEnabled(false)
                NativeBridge.setNativeFileLoggingEnabled(false)
            }

            // 启动时开始观察主题色设置
            settingsVm.startObserveAccent(app)
            // 启动时开始观察外观设置
            settingsVm.startObserveAppearance(app)
            // The tuning and reference-tone labels on the settings list follow what is stored (presets included).
            settingsVm.startObserveA4(app)
            // These observers are all started before `setContent`, so the state read through
            // `settingsVm.ui` is already being fed when composition begins.
            settingsVm.startObserveTranspose(app)
            settingsVm.startObserveDamping(app)
            settingsVm.startObserveWaveform(app)
            settingsVm.startObserveRefToneEngine(app)
            settingsVm.startObserveRefPitchMode(app)
            setContent {
                // `collectAsStateWithLifecycle` collects only while the lifecycle is at least
                // STARTED.
                val st by settingsVm.ui.collectAsStateWithLifecycle()
                val label = st.appearanceLabel

                // Only these four exact labels force a mode. Any other label, including an empty
                // one, follows the system dark setting.
                val darkTheme = when (label) {
                    "深色", "深色模式" -> true
                    "浅色", "浅色模式" -> false
                    else -> isSystemInDarkTheme()
                }

                // ✅ 监听全局 accentHex（DataStore）
                val ctx = androidx.compose.ui.platform.LocalContext.current.applicationContext
                // The flow is remembered, keyed on the application context, so it is not rebuilt
                // on each recomposition. `distinctUntilChanged` drops emissions from unrelated
                // keys that leave the hex value unchanged.
                val accentHexFlow = remember(ctx) {
                    ctx.getAppDataStore().data
                        .map { prefs -> prefs[PrefKeys.ACCENT_COLOR_HEX] ?: "#FFC300" }
                        .distinctUntilChanged()
                }
                val accentHex by accentHexFlow.collectAsStateWithLifecycle(initialValue = "#FFC300")

                val accent = remember(accentHex) {
                    // `parseColor` throws on a malformed string. `runCatching` maps that case to
                    // the same colour used when the key is missing.
                    runCatching { Color(android.graphics.Color.parseColor(accentHex)) }
                        .getOrElse { Color(0xFFFFC300) }
                }

                // ✅ 监听全局 UI 缩放（DataStore）
                val uiScaleFlow = remember(ctx) {
                    ctx.getAppDataStore().data
                        .map { prefs -> runCatching { prefs[PrefKeys.UI_SCALE_OVERRIDE] }.getOrNull() }
                        .distinctUntilChanged()
                }
                // The initial value is the snapshot read earlier, so the first frame uses the same
                // override that was already applied to Resources.
                val uiScaleOverride by uiScaleFlow.collectAsStateWithLifecycle(initialValue = initialScale)


                // ✅ 关键：Compose 使用系统基准 density 与 fontScale
                val baseDensity = Density(
                    density = ResourcesDensityScaler.baseDensity,
                    fontScale = ResourcesDensityScaler.baseFontScale
                )

                // Resources carry the scaled density, while Compose is given the base density and
                // font scale captured before scaling. Descendants can read this base through
                // `LocalSystemDensity`.
                CompositionLocalProvider(LocalSystemDensity provides baseDensity) {
                    val autoUiScale = rememberUiScale()
                    // A stored override wins. When it is null, the automatic scale from
                    // `rememberUiScale` is used.
                    val uiScale = uiScaleOverride ?: autoUiScale

                    CompositionLocalProvider(LocalUiScale provides uiScale) {
                        

                        // ✅ 当缩放系数 / 屏幕参数变化时，重新调整 Resources 的缩放，有变化则触发 Activity.recreate()
                        val cfg = LocalConfiguration.current
                        val activity = LocalActivity.current
                        // The effect restarts when the scale, orientation, width or height
                        // changes. The activity is recreated only when `apply` reports that
                        // Resources changed, and only if the activity is not finishing.
                        LaunchedEffect(uiScale, cfg.orientation, cfg.screenWidthDp, cfg.screenHeightDp, activity) {
                            // `LocalActivity` can be null, in which case the effect does nothing.
                            val act = activity ?: return@LaunchedEffect
                            val changed = ResourcesDensityScaler.apply(act, uiScale)
                            if (changed && !act.isFinishing) {
                                act.recreate()
                            }
                        }

                        // API 27 以下禁用水波纹效果
                        val disableRipple = remember { android.os.Build.VERSION.SDK_INT < 27 }

                        // Both branches build the same tree. Below API 27 the indication is
                        // replaced with `NoIndication` and the ripple configuration is set to
                        // null.
                        if (disableRipple) {
                            CompositionLocalProvider(
                                LocalIndication provides NoIndication,
                                androidx.compose.material3.LocalRippleConfiguration provides null,
                            ) {
                                ProvideAccentColor(accent) {
                                    NewTunerTheme(darkTheme) {
                                        AppRoot {
                                            Surface(Modifier.fillMaxSize()) {
                                                AppNavHost("welcome", settingsVm)
                                            }
                                            // `LaunchedEffect(Unit)` runs once, when this content
                                            // enters composition. The posted callback then fires
                                            // on the next frame, after which the window background
                                            // is removed and the splash is released.
                                            LaunchedEffect(Unit) {
                                                // 在下一帧回调中去掉系统窗口背景并结束 splash
                                                Choreographer.getInstance().postFrameCallback {
                                                    window.setBackgroundDrawable(null)
                                                    keepOnSplash = false
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            ProvideAccentColor(accent) {
                                NewTunerTheme(darkTheme) {
                                    AppRoot {
                                        Surface(Modifier.fillMaxSize()) {
                                            // The start destination is "welcome", and the
                                            // activity's shared settings view model is passed to
                                            // the nav host.
                                            AppNavHost("welcome", settingsVm)
                                        }
                                        LaunchedEffect(Unit) {
                                            // 在下一帧回调中去掉系统窗口背景并结束 splash
                                            Choreographer.getInstance().postFrameCallback {
                                                window.setBackgroundDrawable(null)
                                                keepOnSplash = false
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
