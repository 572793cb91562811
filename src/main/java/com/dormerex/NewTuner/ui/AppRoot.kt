/*
 * Wraps the app's UI so every descendant can read the Bravura typeface through
 * LocalBravuraTypeface, and runs WelcomePrewarm before composing the caller's content inside that
 * provider.
 */
package com.dormerex.NewTuner.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.dormerex.NewTuner.data.LocalBravuraTypeface
import com.dormerex.NewTuner.ui.render.obtainBravuraTypeface
import com.dormerex.NewTuner.ui.welcome.WelcomePrewarm

/**
 * App 根组合：
 * 1. 通过 [CompositionLocalProvider] 注册 Bravura typeface
 * 2. 调用 [WelcomePrewarm] 预热欢迎页，然后组合 [content]
 */
@Composable
fun AppRoot(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Because of remember, obtainBravuraTypeface runs only when AppRoot first enters composition,
    // and later recompositions reuse the same typeface.
    val typeface = remember { obtainBravuraTypeface(context) }
    CompositionLocalProvider(LocalBravuraTypeface provides typeface) {
        WelcomePrewarm()
        content()
    }
}
