/*
 * Lazy log message naming the orientation value being restored.
 */
package com.dormerex.NewTuner.ui.welcome

/** 恢复屏幕方向时的日志消息 */
private class RestoreOrientationMessage(private val originOrientation: Int) : () -> String {
    override fun invoke(): String = "WelcomeScreen: restore orientation=$originOrientation"
}
