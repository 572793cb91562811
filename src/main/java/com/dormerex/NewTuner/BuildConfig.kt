package com.dormerex.NewTuner

/**
 * Build constants the Android Gradle plugin would generate. QQ_APP_ID is a placeholder: the real
 * QQ Connect app id is not in the sources.
 */
object BuildConfig {
    const val QQ_APP_ID = "1000000000"
}
