/*
 * Process-wide holders for preloaded settings, layout and legal texts, each null until set.
 */
package com.dormerex.NewTuner.core

object GlobalState {
    @Volatile var preloadedSettings: PreloadedSettings? = null
    @Volatile var preloadedLayout: PreloadedLayout? = null
    @Volatile var termsText: String? = null
    @Volatile var privacyText: String? = null
}
